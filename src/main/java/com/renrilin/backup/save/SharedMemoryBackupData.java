package com.renrilin.backup.save;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.nio.SharedMemoryBuffer;

/**
 * Adds in the shared memory buffer, but can be used as the simpler BackupData.
 * 
 */
public final class SharedMemoryBackupData extends BackupData {

  private final SharedMemoryBuffer sharedMemoryBuffer;

  public SharedMemoryBackupData(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum, byte state, byte type, MD5Value backupChecksum, SharedMemoryBuffer sharedMemoryBuffer) {
    // The superclass receives the buffer's backing data, while this class also keeps the wrapper
    // itself.
    super(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type, backupChecksum, sharedMemoryBuffer.getBuffer());
    this.sharedMemoryBuffer = sharedMemoryBuffer;
  }

  public SharedMemoryBackupData(SourceBlock sourceBlock, MD5Value backupChecksum, SharedMemoryBuffer sharedMemoryBuffer) {
    super(sourceBlock, backupChecksum, sharedMemoryBuffer.getBuffer());
    this.sharedMemoryBuffer = sharedMemoryBuffer;
  }

  /**
   * Returns the shared memory buffer.
   * 
   * @return The buffer for the block of data.
   */
  public final SharedMemoryBuffer getSharedMemoryBuffer() {
    return sharedMemoryBuffer;
  }
}
