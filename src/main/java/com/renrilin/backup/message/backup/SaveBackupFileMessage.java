/*
 * Sends a secure file version together with its version data for saving. The wire form is the file
 * version followed directly by the version data, and length sums both parts so toBytes fills its
 * buffer exactly.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Message carrying a file version and its version data to be saved.
 */
public final class SaveBackupFileMessage extends ASecureFileVersionMessage implements ISecureBackupClientMessage {

  private static final long serialVersionUID = 6529207436614857631L;

  private VersionData versionData;

  public SaveBackupFileMessage() {
  }

  public SaveBackupFileMessage(SecureFileVersion fileVersion, VersionData versionData) throws IOException {
    super(fileVersion);
    this.versionData = versionData;
  }

  public VersionData getVersionData() {
    return versionData;
  }

  @Override
  public void fromBytes(byte[] bytes) {
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    // Reading order matches toBytes: the file version consumes its bytes first, leaving the buffer
    // positioned at the version data.
    fileVersion = new SecureFileVersion(buf);
    // version data is read in version 2 format for this message
    versionData = new VersionData(2, buf);
  }

  @Override
  public byte[] toBytes() {
    int len = length();
    ByteBuffer buf = ByteBuffer.allocate(len);
    // The true flag here must match the one in length, or the allocated size and the written bytes
    // will differ.
    fileVersion.toBytes(buf, true);
    versionData.toVersionDataBytes(buf);
    buf.flip();
    return buf.array();
  }

  @Override
  public int length() {
    return fileVersion.toBytesLength(true) + versionData.toVersionDataBytesLength();
  }

  @Override
  public long getRemoteId() {
    return serialVersionUID;
  }

}
