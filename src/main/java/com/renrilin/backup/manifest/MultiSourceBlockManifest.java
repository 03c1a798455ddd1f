/*
 * Presents a block manifest spread over several silo folders as one manifest, and forwards nearly
 * every call to a ManifestSiloManager. Source-block lookups first find the silo pointer for a
 * block or record number, then ask that silo's SourceBlockManifest. The optional BlockLookupCache
 * is state shared with these calls: close closes it, and clear, delete, reset and
 * truncateAfterBlockNumber clear and delete it once the silo manager has changed the records, so
 * no stale cached entries remain. The lookup methods and the record-changing methods that touch
 * the cache are synchronized on this instance.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public final class MultiSourceBlockManifest implements IMultiBlockManifest, IBlockLookupCacheDelegate
{
  /**
   * Tells the silo manager how to create and recognise silos. A folder counts as a silo only if it
   * holds a file named cpbmf, and each new silo's manifest lives in that file, starting at the
   * given first block number.
   */
  private static final ManifestSiloManager.IManifestSource<SourceBlockManifest> manifestSource = new ManifestSiloManager.IManifestSource<SourceBlockManifest>()
  {
    @Override
    public SourceBlockManifest newManifest( String path, long firstBlockNum )
    {
      return new SourceBlockManifest( path + "/" + "cpbmf", firstBlockNum );
    }

    @Override
    public boolean isFolderValid( File path )
    {
      final String folderPath = path.getPath();
      File file = new File( folderPath + "/" + "cpbmf" );
      return file.exists();
    }

    @Override
    public Long getManifestSize( SourceBlockManifest man ) throws IOException
    {
      return null;
    }
  };

  private final ManifestSiloManager<SourceBlockManifest> siloManager;

  /**
   * Optional; it stays null until setBlockLookupCache is called, so every use of it checks for
   * null first.
   */
  private BlockLookupCache blockLookupCache;

  /**
   * Create multi-silo manifest for block manifest files.
   * 
   * @param manifestPath The path to the manifest folder
   */
  public MultiSourceBlockManifest( String manifestPath )
  {
    siloManager = new ManifestSiloManager<SourceBlockManifest>( manifestPath, -1L, manifestSource );
  }

  /**
   * Package-private, so code in the same package can reach the silo manager directly.
   */
  ManifestSiloManager<SourceBlockManifest> getSiloManager()
  {
    return siloManager;
  }

  /**
   * Set the block lookup cache for this manifest.
   * 
   * @param blc Block Lookup Cache
   */
  public void setBlockLookupCache( BlockLookupCache blc )
  {
    blockLookupCache = blc;
  }

  /**
   * Return the current block lookup cache for this manifest.
   * 
   * @return BlockLookupCache
   */
  public BlockLookupCache getBlockLookupCache()
  {
    return blockLookupCache;
  }

  //
  // Manifest Functions
  //

  @Override
  public final synchronized SourceBlock getSourceBlock( long blockNumber ) throws IOException
  {
    // A null pointer means no open silo covers this block number. The miss is logged and null is
    // returned rather than thrown.
    ManifestSiloManager<SourceBlockManifest>.Pointer pointer = siloManager.getOpenPointer( blockNumber );
    if ( pointer != null )
    {
      return pointer.blockManifest.getSourceBlock( blockNumber );
    }
    else
    {
      siloManager.logNullPointer( "getSourceBlock(): blockNumber=" + blockNumber );
      return null;
    }
  }

  @Override
  public final synchronized SourceBlock getSourceBlockForRecordNum( long index ) throws IOException
  {
    // Converts the manifest-wide record index into a silo pointer plus an index local to that
    // silo, and the silo's manifest does the lookup.
    final ManifestSiloManager<SourceBlockManifest>.RecordLocator recordLocator = siloManager.findRecordNumber( index );
    return recordLocator.pointer.blockManifest.getSourceBlockForRecordNum( recordLocator.recordNumberInPointer );
  }

  public final synchronized long getNumSkipped() throws IOException
  {
    long totalSkipped = 0;
    // Sums the skip counts over a copy of the pointer array. A pointer whose blockManifest is null
    // adds nothing to the total.
    final ManifestSiloManager<SourceBlockManifest>.Pointer[] pointers = siloManager.getOpenCopyOfPointers();
    for ( int i = 0; i < pointers.length; i++ )
    {
      final ManifestSiloManager<SourceBlockManifest>.Pointer pointer = pointers[ i ];
      if ( pointer.blockManifest == null )
        continue;

      totalSkipped += pointer.blockManifest.getNumSkipped();
    }

    return totalSkipped;
  }

  //
  // These functions are pass-through functions. They delegate their calls to the silo manager.
  //

  @Override
  public File getPath()
  {
    return siloManager.getPath();
  }

  @Override
  public IDataFile open() throws IOException
  {
    return siloManager.open();
  }

  @Override
  public void checkOpen() throws DataFileClosedException
  {
    siloManager.checkOpen();
  }

  @Override
  public final void close()
  {
    siloManager.close();

    // The cache is closed after the silos, and only if one was set.
    if ( blockLookupCache != null )
    {
      blockLookupCache.close();
    }
  }

  @Override
  public void clear() throws IOException
  {
    siloManager.clear();

    if ( blockLookupCache != null )
    {
      // Cached lookups would describe records that no longer exist after the clear, so the cache
      // is emptied and its storage removed.
      blockLookupCache.clear();
      blockLookupCache.delete();
    }
  }

  @Override
  public final synchronized boolean delete()
  {
    // The silo manager's result is kept and returned. The cache is cleared and deleted whether or
    // not that deletion succeeded.
    final boolean rc = siloManager.delete();

    if ( blockLookupCache != null )
    {
      blockLookupCache.clear();
      blockLookupCache.delete();
    }

    return rc;
  }

  @Override
  public boolean exists()
  {
    return siloManager.exists();
  }

  @Override
  public long length()
  {
    return siloManager.length();
  }

  @Override
  public boolean canWrite()
  {
    return siloManager.canWrite();
  }

  @Override
  public long getNumRecords() throws IOException
  {
    return siloManager.getNumRecords();
  }

  public long getNumSlots() throws IOException
  {
    return siloManager.getNumSlots();
  }

  @Override
  public final synchronized void reset() throws IOException
  {
    siloManager.reset();

    // After a reset, earlier cached lookups no longer match the manifest, so they are discarded.
    if ( blockLookupCache != null )
    {
      blockLookupCache.clear();
      blockLookupCache.delete();
    }
  }

  @Override
  public void setModifiedHandler( IBlockManifestHandler handler )
  {
    siloManager.setModifiedHandler( handler );
  }

  @Override
  public long addBlockRecord( BlockRecord blockRecord ) throws IOException
  {
    return siloManager.addBlockRecord( blockRecord );
  }

  @Override
  public void addExistingBlockRecord( BlockRecord blockRecord ) throws IOException
  {
    siloManager.addExistingBlockRecord( blockRecord );
  }

  @Override
  public boolean removeBlockForRecordNumber( long index ) throws IOException
  {
    return siloManager.removeBlockForRecordNumber( index );
  }

  @Override
  public boolean removeBlock( long blockNumber ) throws IOException
  {
    return siloManager.removeBlock( blockNumber );
  }

  public boolean containsBlock( long blockNumber ) throws IOException
  {
    return siloManager.containsBlock( blockNumber );
  }

  @Override
  public BlockRecord getBlockRecordIndex( long blockNum ) throws IOException
  {
    return siloManager.getBlockRecordIndex( blockNum );
  }

  public BlockRecord getBlockRecord( long blockNum ) throws IOException
  {
    return siloManager.getBlockRecord( blockNum );
  }

  @Override
  public BlockRecord getBlockRecordForRecordNum( long index ) throws IOException
  {
    return siloManager.getBlockRecordForRecordNum( index );
  }

  @Override
  public long getNumberOfNonRemovedRecords() throws IOException
  {
    return siloManager.getNumberOfNonRemovedRecords();
  }

  @Override
  public long getLastBlockNum() throws IOException
  {
    return siloManager.getLastBlockNum();
  }

  @Override
  public long getNextBlockNum() throws IOException
  {
    return siloManager.getNextBlockNum();
  }

  @Override
  public void resetNewBlockNumber() throws IOException
  {
    siloManager.resetNewBlockNumber();
  }

  @Override
  public long getNewBlockNum() throws IOException
  {
    return siloManager.getNewBlockNum();
  }

  @Override
  public void truncateRecords( long numberToRemove ) throws IOException
  {
    siloManager.truncateRecords( numberToRemove );
  }

  @Override
  public final synchronized void truncateAfterBlockNumber( long lastBlockNumber ) throws IOException
  {
    siloManager.truncateAfterBlockNumber( lastBlockNumber );

    // Blocks after lastBlockNumber are gone, and cached entries may point at them, so the whole
    // cache is dropped rather than trimmed.
    if ( blockLookupCache != null )
    {
      blockLookupCache.clear();
      blockLookupCache.delete();
    }
  }

  @Override
  public long verify( boolean inUse, ProgressControl control ) throws IOException
  {
    return siloManager.verify( inUse, control );
  }

  @Override
  public byte[] generateChecksum() throws IOException
  {
    return siloManager.generateChecksum();
  }

  @Override
  public void dumpHeader( Logger logger, OutputStream os ) throws IOException
  {
    siloManager.dumpHeader( logger, os );
  }

  @Override
  public void dumpBMF( long backupSetId ) throws IOException
  {
    siloManager.dumpBMF( backupSetId );
  }

  @Override
  public void dumpBMF( String fullFilePath ) throws IOException
  {
    siloManager.dumpBMF( fullFilePath );
  }

  @Override
  public void markAsKeep( long blockNumber, byte newKeepState ) throws IOException
  {
    siloManager.markAsKeep( blockNumber, newKeepState );
  }

  @Override
  public long removeReductionBlocks( byte keepState, ProgressControl control ) throws IOException
  {
    return siloManager.removeReductionBlocks( keepState, control );
  }
}
