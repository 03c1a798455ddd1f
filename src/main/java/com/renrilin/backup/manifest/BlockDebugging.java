/*
 * Keeps copies of block data on disk for debugging. dumpBlockForDebugging writes a block's
 * remaining data to a file named debugblock.<blockNumber>.<millis>, at the path the manifest
 * manager gives for that name. retainBadDebuggingBlock later sweeps the manifest directory: it
 * renames the debugblock. files for one block number with the bad. prefix and deletes the other
 * debugblock. files. Both methods log and swallow every exception, so callers never see a failure
 * from them.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Dumps a block to file for debugging, ie if there is a exception reading or decrypting.
 * These static methods create, write and clean up the debug block files.
 */
public class BlockDebugging {

	private static final Logger log = LoggerFactory.getLogger(BlockDebugging.class);
	
	private static final String PREFIX = "debugblock.";
	private static final String BAD_PREFIX = "bad.";
	
	public static final void dumpBlockForDebugging(ManifestManager mm, BackupData backupData, String msg) {
		try {

			// The millisecond timestamp keeps repeated dumps of the same block number apart.
			String name = PREFIX+backupData.getBlockNumber()+"."+System.currentTimeMillis();
			String path = mm.getManifestPath(name);
			
			ByteBuffer buf = backupData.getDataBuffer();
			byte[] copy = new byte[buf.remaining()];
			// Copies the remaining bytes straight from the backing array, leaving the buffer's
			// position unchanged so the caller can still use backupData; this needs an
			// array-backed buffer.
			System.arraycopy(buf.array(), buf.position(), copy, 0, buf.remaining());
			
			log.warn(mm.getBackupId()+": DEBUG Writing block for debugging. "+name+", length="+copy.length+", backupLen="+backupData.getBackupLength()+", backupChecksum="+backupData.getBackupChecksum() + (msg!=null ? msg : "" ));
			FileUtility.writeBytes(path, copy);
		}
		catch(Exception e){
			DebugException d = new DebugException(mm.getBackupId()+": Exception writing debug block! "+backupData+", "+e, e);
			log.warn(d.getMessage(), d);
		}
	}
	
	public static final void retainBadDebuggingBlock(ClientManifestManager mm, long blockNumber) {
		
		try {

			String manifestPath = mm.getManifestPath();
			File manifestFile = new File(manifestPath);
			// A missing path, a non-directory or an empty listing ends the sweep with nothing
			// changed.
			if(manifestFile.exists() && manifestFile.isDirectory()){
				
				File[] children = manifestFile.listFiles();
				if(children!= null && children.length > 0){
					
					int numDeleted = 0;
					for(File child : children){
						
						String name = child.getName();
						if(name.startsWith(PREFIX)){
							
							boolean keep = name.startsWith(PREFIX+blockNumber);
							if(keep){
								// Renamed files start with bad. rather than debugblock., so later
								// sweeps leave them in place.
								File bad = new File(FileUtility.prepend(child, BAD_PREFIX));
								log.info(mm.getBackupId()+": DEBUG Marking debug block as bad. "+child+" to "+bad);
								child.renameTo(bad);
							} else {
								child.delete();
								numDeleted++;
							}
						}
					}
					if(numDeleted > 0){
						log.info(mm.getBackupId()+": DEBUG Deleted debug blocks. numDeleted="+numDeleted);
					}
				}
			}
		}
		catch(Exception e){
			DebugException d = new DebugException(mm.getBackupId()+": DEBUG Exception retaining debug block! blockNumber="+blockNumber+", "+e, e);
			log.warn(d.getMessage(), d);
		}
	}
}
