package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.nio.SharedMemoryBuffer;

import java.nio.ByteBuffer;

/**
 * Buffer for messages containing file data to be saved and other file meta data.
 */
public final class SaveBackupDataMessage extends ABackupDataMessage implements IBackupClientMessage,
    ISharedMemoryMessage {

  private static final long serialVersionUID = 8482720860715484748L;

  public SaveBackupDataMessage() {
    super();
  }

  public SaveBackupDataMessage(BackupData backupData) {
    super(backupData);
  }

  @Override
  public void prepare() {
    // if using a shared memory backup data, write the message header into the shared memory space
    // since otherwise a copy will have to happen later
    if (backupData instanceof SharedMemoryBackupData) {
      SharedMemoryBuffer sharedMemoryBuffer = ((SharedMemoryBackupData) backupData).getSharedMemoryBuffer();
      ByteBuffer buffer = sharedMemoryBuffer.getBuffer();
      // When the assertion holds, the shared buffer already has exactly one header's worth of
      // space reserved ahead of the data.
      assert buffer.position() - sharedMemoryBuffer.getOriginalPosition() == getMessageHeaderSize(getCipher());
      // move back to the original position
      sharedMemoryBuffer.reset();
      // write the header
      putMessageHeader(buffer);
      // mark the start of the data
      buffer.mark();
    }
  }

  @Override
  public SharedMemoryBuffer getSharedMemoryBuffer() {
    // This cast fails unless backupData is a SharedMemoryBackupData.
    return ((SharedMemoryBackupData) backupData).getSharedMemoryBuffer();
  }

  @Override
  public long getRemoteId() {
    return serialVersionUID;
  }
}
