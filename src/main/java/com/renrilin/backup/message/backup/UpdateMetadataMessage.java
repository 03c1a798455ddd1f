/*
 * Deprecated client message carrying a file id with a metadata block number and a last-modified
 * time. It is a fixed 32-byte record: the 16-byte file id, then the block number and the timestamp
 * as longs, written and read in that order.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

@Deprecated
public final class UpdateMetadataMessage extends ABackupMessage implements ISecureBackupClientMessage {

  private static final long serialVersionUID = -1588830689012957915L;

  private FileId fileId;
  private long metadataBlockNumber;
  private long lastModified;

  public UpdateMetadataMessage() {
  }

  public UpdateMetadataMessage(FileId fileId, long metadataBlockNumber, long lastModified) {
    this.fileId = fileId;
    this.metadataBlockNumber = metadataBlockNumber;
    this.lastModified = lastModified;
  }

  public FileId getFileId() {
    return fileId;
  }

  public long getMetadataBlockNumber() {
    return metadataBlockNumber;
  }

  public long getLastModified() {
    return lastModified;
  }

  @Override
  public void fromBytes(byte[] bytes) {
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    fileId = new FileId(MD5Value.getMD5Bytes(buf));
    metadataBlockNumber = buf.getLong();
    lastModified = buf.getLong();
  }

  @Override
  public byte[] toBytes() {
    // 16 bytes for the file id plus 2 * 64 / 8 = 16 for the two longs gives 32; fileId.array()
    // must be 16 bytes long for the fields to line up with what fromBytes reads.
    ByteBuffer buf = ByteBuffer.allocate(16 + 2 * Long.SIZE / Byte.SIZE);
    buf.put(fileId.array());
    buf.putLong(metadataBlockNumber);
    buf.putLong(lastModified);
    buf.flip();
    return buf.array();
  }

  @Override
  public long getRemoteId() {
    return serialVersionUID;
  }

}
