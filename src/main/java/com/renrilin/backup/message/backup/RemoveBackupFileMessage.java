package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Control message to instruct the backup server to remove the given file id with the given timestamp. There is no
 * individual file version associated with this message.
 * 
 * @see DeleteBackupFileMessage
 */
public final class RemoveBackupFileMessage extends ABackupMessage implements ISecureBackupClientMessage {

  private static final long serialVersionUID = 2933730494439310843L;

  private FileId fileId;
  private long timestamp;

  public RemoveBackupFileMessage() {
  }

  public RemoveBackupFileMessage(FileId fileId, long timestamp) {
    this.fileId = fileId;
    this.timestamp = timestamp;
  }

  public FileId getFileId() {
    return fileId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public long getRemoteId() {
    return serialVersionUID;
  }

  @Override
  public void fromBytes(byte[] bytes) {
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    // The true argument is passed through to getMD5Bytes; UpdateMetadataMessage calls the overload
    // that takes no such flag.
    fileId = FileId.newFileId(MD5Value.getMD5Bytes(buf, true));
    timestamp = buf.getLong();
  }

  @Override
  public byte[] toBytes() {

    // File ID (16 bytes) and timestamp (long)
    ByteBuffer buf = ByteBuffer.allocate(16 + Long.SIZE / Byte.SIZE);
    // fill with null value if the file id bytes aren't present
    buf.put(MD5Value.nullCheck(fileId.array()));
    buf.putLong(timestamp);

    return buf.array();
  }
}
