package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * This is a File-based implementation of a FileTodoSet.
 * 
 */
public final class FileTodoSet extends DataFile {

  private static final Logger log = LoggerFactory.getLogger(FileTodoSet.class);

  private final BplusTreeIndexFile keyIndex;

  /**
   * Keys are the 16-byte FileIds, which matches the 16 MD5 bytes each record stores for its
   * FileId.
   */
  private final BplusTreeIndexFile fileIdIndex;

  // newFile byte, state byte, length, lastMod, fileId, parentFileId, type byte, path length
  private static final int FIXED_PORTION_SIZE = 53;

  /**
   * Evaluates to 127 + (-128) = -1 and is written over a record's leading new-file byte to mark it
   * removed.
   */
  private static final byte REMOVED = Byte.MAX_VALUE + Byte.MIN_VALUE;

  private static final String KEY_INDEX_EXT = "x";

  private static final String ID_INDEX_EXT = "i";

  private static final short MAX_ENC_PATH_LEN = Short.MAX_VALUE;

  /**
   * Not final because addFileTodoIndex swaps in a buffer twice as large when a record overflows
   * it.
   */
  private ByteBuffer writeBuffer = ByteBuffer.allocate(4096);

  private final ByteBuffer statsBuffer = ByteBuffer.allocate(StatsHeader.TOTAL_LEN);

  /**
   * Shared scratch buffer for every record read; methods that use it are not all synchronized, so
   * callers must not read records concurrently.
   */
  private final ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);

  // Stats info
  private int numTodos;

  private long numBytes;

  /**
   * Set when the indexes cannot be trusted; buildIndexes checks it at the start of each public
   * lookup or mutation and clears it only after a full rescan succeeds.
   */
  private boolean reindex;

  public FileTodoSet(String path) {
    super(path);

    // Each index file's path is the data file path with one extra letter appended.
    keyIndex = new BplusTreeIndexFile(super.getPath() + KEY_INDEX_EXT, 20, null);
    fileIdIndex = new BplusTreeIndexFile(super.getPath() + ID_INDEX_EXT, 16, null);
  }

  @Override
  public final synchronized FileTodoSet open() throws FileNotFoundException, FileLockException, IOException {
    // Opening twice is a no-op; the data file must be opened first because the index checks below
    // compare against its length.
    if (!isOpen()) {
      super.open();
      openCompareKeyIndex();
      openFileIdIndex();
    }
    return this;
  }

  private final void openCompareKeyIndex() throws IOException {
    try {
      keyIndex.open();
    } catch (Exception e) {
      log.warn("Exception while opening FTS.Key index! Clearing indexes..." + this + ", " + e);
      clearIndexes();
    }

    // An empty data file with indexed keys means the indexes are stale, so they are wiped. A data
    // file holding more than the 12-byte header with an empty index means records exist unindexed,
    // so a rebuild is scheduled.
    if (length() == 0 && keyIndex.firstKey() != null) {
      log.info("File is empty but the FTS.Key index has a key! Clearing indexes..." + this);
      clearIndexes();
    } else if (length() > StatsHeader.TOTAL_LEN && keyIndex.length() == 0) {
      log.trace("File has length but no FTS.Key first key, re-build indexes! " + this);
      reindex = true;
    }
  }

  private final void openFileIdIndex() throws IOException {
    try {
      fileIdIndex.open();
    } catch (Exception e) {
      log.warn("Exception while opening FTS.FileId! Clearing indexes..." + this + ", " + e);
      clearIndexes();
    }

    // Applies the same two consistency rules to the FileId index, testing for a missing first key.
    if (length() == 0 && fileIdIndex.firstKey() != null) {
      log.info("File is empty but the FTS.FileId has a key! Clearing indexes..." + this);
      clearIndexes();
    } else if (length() > StatsHeader.TOTAL_LEN && fileIdIndex.firstKey() == null) {
      log.trace("File has length but no FTS.FileId first key, re-build indexes! " + this);
      reindex = true;
    }
  }

  @Override
  public void truncate(long size) throws IOException {
    super.truncate(size);
  }

  @Override
  protected void init() throws IOException {
    super.init();
    // A new, empty file gets a zeroed stats header written first, so the header read below always
    // finds 12 bytes.
    if (super.getDataSize() == 0) {
      setStats(0, 0);
    }

    assert super.getDataSize() >= StatsHeader.TOTAL_LEN : "Incomplete stats header! " + this;
    loadStats();
  }

  @Override
  protected void cleanup() {
    super.cleanup();
    keyIndex.close();
    fileIdIndex.close();
  }

  @Override
  public synchronized void clear() throws IOException {
    // When open, data and indexes are emptied in place and reindex is set. When closed, all three
    // files are deleted instead.
    if (isOpen()) {
      super.clear();
      clearIndexes();
    } else {
      log.debug("FileTodoSet is closed when clearing so delete the files. " + this);
      delete();
      keyIndex.delete();
      fileIdIndex.delete();
    }
  }

  private void clearIndexes() throws IOException {
    // Setting reindex here means any later public call rescans the data file, which also
    // recomputes the stats.
    reindex = true;
    keyIndex.clear();
    fileIdIndex.clear();
  }

  @Override
  public boolean delete() {
    boolean f = super.delete();
    boolean k = keyIndex.delete();
    boolean i = fileIdIndex.delete();
    return f && k && i;
  }

  public final FileTodoIndex addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException {
    buildIndexes();

    FileId fileId = fileTodoIndex.getFileId();
    ByteArray key = fileTodoIndex.getCompareKey();

    FileTodoIndex existing = getFileTodoIndexByFileId(fileId);

    // Check if it is the same, then skip adding again
    if (existing != null) {
      // Directories match on length and compare key alone; files must also match last-modified
      // time.
      if (fileTodoIndex.getSourceLength() == existing.getSourceLength() && (fileTodoIndex.isDirectory() || fileTodoIndex.getSourceLastMod() == existing.getSourceLastMod()) && key.equals(existing.getCompareKey())) {
        return fileTodoIndex;
      }

      removeFileTodoIndex(fileId);
    }

    writeBuffer.clear();
    try {
      fileTodoIndex.toBytes(writeBuffer);
    } catch (BufferOverflowException e) {
      log.warn("Doubling FTS write buffer - current writeBuffer=" + writeBuffer + ", fileTodoIndex=" + fileTodoIndex);
      writeBuffer = ByteBuffer.allocate(writeBuffer.capacity() * 2);
      fileTodoIndex.toBytes(writeBuffer);
    }
    writeBuffer.flip();

    // Appending at the current data size keeps every record after the stats header; the first
    // record lands at offset 12.
    long position = getDataSize();
    assert position >= StatsHeader.TOTAL_LEN : "FTS index position not beyond the stats header! " + this;

    super.write(writeBuffer, position);

    keyIndex.set(key, position);
    fileIdIndex.set(fileId, position);

    // Stats are rewritten to disk on every add, keeping the header in step with the indexes.
    adjustStats(1, fileTodoIndex.getSourceLength());

    return existing;
  }

  public final FileTodoIndex getNextFileTodo(FileTodoIndex previous) throws IOException {
    buildIndexes();

    ByteArray key = null;
    while (true) {
      if (previous != null) {
        ByteArray prevKey = previous.getCompareKey();
        key = keyIndex.nextKey(prevKey);
      } else {
        key = keyIndex.firstKey();
      }

      if (key == null) return null;

      long position = keyIndex.getPosition(key);
      if (position > -1L) {

        FileTodoIndex todo = getFileTodoIndexAtPosition(position);
        if (todo != null) return todo;

        // A key pointing at a tombstoned record is dropped, and the loop retries nextKey from the
        // same previous key, which now skips it.
        keyIndex.removeKey(key);

      } else {
        return null;
      }
    }
  }

  /**
   * Returns true whenever the FileId was indexed, even if its record was already tombstoned; the
   * stats only change for a live record.
   */
  public final boolean removeFileTodoIndex(FileId fileId) throws IOException {
    buildIndexes();

    boolean removed = false;
    long position = fileIdIndex.getPosition(fileId);
    if (position > -1L) {
      fixedBuf.clear();
      super.get(fixedBuf, position);
      fixedBuf.flip();

      byte newFileByte = fixedBuf.get();
      if (newFileByte != REMOVED) {
        // State
        fixedBuf.get();
        // Record layout: new-file byte, state byte, length, last-modified, FileId, parent FileId,
        // type byte, then a 2-byte path length, 53 bytes in all, followed by the UTF-8 path.
        long sourceLength = fixedBuf.getLong();
        long sourceLastMod = fixedBuf.getLong();

        super.write(position, REMOVED);

        // The compare key is rebuilt from the stored length and last-modified time, so it equals
        // the key written when the record was added.
        ByteArray key = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength, fileId);
        keyIndex.removeKey(key);

        adjustStats(-1, -sourceLength);
      } else {
        log.warn("Already removed! fileId=" + fileId + ", " + this);
      }

      fileIdIndex.removeKey(fileId);

      removed = true;
    }

    return removed;
  }

  public final boolean containsFileTodoIndex(FileId fileId) throws IOException {
    buildIndexes();

    long position = fileIdIndex.getPosition(fileId);
    return (position > -1L);
  }

  public final FileTodoIndex getFileTodoIndex(FileId fileId) throws IOException {
    buildIndexes();
    return getFileTodoIndexByFileId(fileId);
  }

  private final FileTodoIndex getFileTodoIndexByFileId(FileId fileId) throws IOException {
    long position = fileIdIndex.getPosition(fileId);
    if (position > -1L) {
      return getFileTodoIndexAtPosition(position);
    } else {
      return null;
    }
  }

  /**
   * Returns null for a tombstoned record. IOExceptions propagate unchanged, while any other
   * failure while decoding clears the whole set before rethrowing.
   */
  private final FileTodoIndex getFileTodoIndexAtPosition(long position) throws IOException {
    try {
      fixedBuf.clear();
      super.get(fixedBuf, position);
      fixedBuf.flip();

      byte newFileByte = fixedBuf.get();
      if (newFileByte == REMOVED) return null;

      boolean newFile = com.renrilin.io.Byte.toBoolean(newFileByte);
      FileTodoIndex.State state = FileTodoIndex.State.fromState(fixedBuf.get());
      long sourceLength = fixedBuf.getLong();
      long sourceLastMod = fixedBuf.getLong();

      FileId fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
      FileId parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));

      byte type = fixedBuf.get();
      short pathLen = fixedBuf.getShort();

      // A negative value means the stored short was corrupt; the upper bound equals
      // Short.MAX_VALUE.
      if (pathLen < 0 || pathLen > MAX_ENC_PATH_LEN) {
        throw new DebugException("getFileTodoIndexAtPosition(): pathLen is INVALID pathLen=" + pathLen + ", position=" + position);
      }

      byte[] pathBytes = new byte[pathLen];
      // The path bytes sit directly after the 53-byte fixed portion.
      super.get(pathBytes, position + FIXED_PORTION_SIZE);

      BackupFile backupFile = new BackupFile(fileId, parentFileId, type, Utf8.newString(pathBytes));
      return new FileTodoIndex(backupFile, newFile, state, sourceLength, sourceLastMod);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      clear();
      throw new RuntimeException("Unexpected Exception getting file todo index at position=" + position + ". FTS CLEARED! " + this + ", " + e, e);
    }
  }

  /**
   * Does nothing if the other data file does not exist. Otherwise this set is closed, its data
   * file is replaced by a copy, the index files are copied, and it is reopened.
   */
  public final void copyFromAnother(FileTodoSet another) throws IOException {
    File other = another.getPath();
    if (other.exists()) {
      close();

      File thisOne = getPath();
      thisOne.delete();
      FileUtility.copyFile(other, thisOne);

      keyIndex.copyFromAnother(another.keyIndex);
      fileIdIndex.copyFromAnother(another.fileIdIndex);

      open();
      // Stats come from the other set's in-memory counts rather than from the copied header.
      setStats(another.getNumTodos(), another.getNumSourceBytes());
    }
  }

  public final int getNumTodos() {
    return numTodos;
  }

  public final long getNumSourceBytes() {
    return numBytes;
  }

  private final void setStats(int numTodos, long numBytes) throws IOException {
    this.numTodos = numTodos;
    this.numBytes = numBytes;
    saveStats();
  }

  private final void adjustStats(int todoAdj, long bytesAdj) throws IOException {
    this.numTodos += todoAdj;
    this.numBytes += bytesAdj;
    saveStats();
  }

  /**
   * Reads the count from offset 0 and the byte total from offset 4, matching the StatsHeader
   * positions.
   */
  private final void loadStats() throws IOException {
    statsBuffer.clear();
    super.get(statsBuffer, 0);

    statsBuffer.flip();
    this.numTodos = statsBuffer.getInt();
    this.numBytes = statsBuffer.getLong();
  }

  private final void saveStats() throws IOException {
    statsBuffer.clear();
    statsBuffer.putInt(numTodos);
    statsBuffer.putLong(numBytes);

    statsBuffer.flip();
    super.write(statsBuffer, 0);
  }

  public final IOIterator<FileId> fileIdIterator() throws IOException {
    buildIndexes();
    return new FileIdIterator(fileIdIndex.keyIterator());
  }

  public final int sizeOfKeyIndex() throws IOException {
    buildIndexes();
    return keyIndex.getNumberOfKeys();
  }

  public final int sizeOfFileIdIndex() throws IOException {
    buildIndexes();
    return fileIdIndex.getNumberOfKeys();
  }

  /**
   * Walks the records from offset 12 to the end, indexing only non-tombstoned ones and summing
   * their count and lengths. Tombstoned records are still used to step forward.
   */
  private final void buildIndexes() throws IOException {
    if (reindex) {
      super.checkOpen();

      Stopwatch st = new Stopwatch();
      // Clearing first also sets reindex, so a failed scan leaves a rebuild pending for the next
      // call.
      clearIndexes();
      long dataSize = getDataSize();
      log.debug("Start building FTS Index...dataSize=" + dataSize);

      try {
        int numTodos = 0;
        long numBytes = 0;

        long entryPos = StatsHeader.TOTAL_LEN;

        ByteBuffer fb = fixedBuf;
        short pathLen;
        while (entryPos < getDataSize()) {
          fb.clear();
          super.get(fb, entryPos);
          fb.flip();

          byte newFile = fb.get();
          fb.get();// State
          long sourceLength = fb.getLong();
          long sourceLastMod = fb.getLong();

          FileId fileId = new FileId(MD5Value.getMD5Bytes(fb));
          // skip the parent file id
          fb.position(fb.position() + 16);

          fb.get(); // type
          pathLen = fb.getShort();
          if (pathLen < 0) {
            throw new DebugException("buildIndex(): pathLen is NEGATIVE pathLen=" + pathLen + ", entryPos=" + entryPos);
          }

          if (newFile != REMOVED) {
            ByteArray key = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength, fileId);
            keyIndex.set(key, entryPos);
            fileIdIndex.set(fileId, entryPos);
            numTodos++;
            numBytes += sourceLength;
          }

          // Example: a record with a 10-byte path at offset 12 ends at 12 + 53 + 10 = 75, where
          // the next record starts.
          entryPos += FIXED_PORTION_SIZE + pathLen;
        }

        // The recomputed count and total overwrite whatever the header held.
        setStats(numTodos, numBytes);
        reindex = false;
        log.debug("Done building FTS Index! time(ms)=" + st.stop() + ", " + this);
      } catch (IOException e) {
        clearIndexes();
        throw e;
      } catch (Exception e) {
        clear();
        throw new RuntimeException("Unexpected Exception building FTS Index!  FTS CLEARED! " + this + ", " + e, e);
      }
    }
  }

  /**
   * Simple inner class that wraps to convert a ByteArray into a FileId
   */
  public final class FileIdIterator implements IOIterator<FileId> {

    private final IOIterator<ByteArray> keyIter;

    public FileIdIterator(IOIterator<ByteArray> keyIter) {
      this.keyIter = keyIter;
    }

    @Override
    public final boolean hasNext() throws IOException {
      return keyIter.hasNext();
    }

    @Override
    public final FileId next() throws IOException {
      ByteArray key = keyIter.next();
      // Each FileId index key is the raw 16-byte FileId, so it converts back directly.
      return new FileId(key.array());
    }

    @Override
    public final void remove() throws IOException {
      keyIter.remove();
    }
  }

  private interface StatsHeader {

    public static final int NUM_TODOS_SIZE = Integer.BYTES;

    public static final int NUM_BYTES_SIZE = Long.BYTES;

    public static final int NUM_TODOS_POS = 0;

    public static final int NUM_BYTES_POS = NUM_TODOS_POS + NUM_TODOS_SIZE;

    /**
     * 4 + 8 = 12 bytes; record offsets begin here.
     */
    public static final int TOTAL_LEN = NUM_TODOS_SIZE + NUM_BYTES_SIZE;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(super.toString());
    buffer.append(", numTodos = ");
    buffer.append(numTodos);
    buffer.append(", numBytes = ");
    buffer.append(numBytes);
    buffer.append("]");
    return buffer.toString();
  }
}
