/*
 * Tallies files, directories and total source bytes under one FileId, and converts to and from the
 * legacy protobuf FileContents message. Each addToContents call bumps one of the two counters,
 * adds the version's source length to size, and then asks the optional progress callback whether
 * counting should go on, answering true itself when there is no callback. The callback is
 * transient, so neither Java serialization nor the protobuf form carries it.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

public class FileContents implements Serializable, IProtobufSerializable {

  static final long serialVersionUID = 2756936193938758320L;

  public interface ProgressCallback {
    boolean updateProgress(FileContents fileContent);
  }

  private FileId fileId;

  private int numFiles;

  private int numDirectories;

  private long size;

  private boolean done = false;

  private final transient ProgressCallback progressCallback;

  public FileContents() {
    progressCallback = null;
  }

  public FileContents(FileId fileId) {
    this.fileId = fileId;
    this.progressCallback = null;
  }

  public FileContents(FileId fileId, ProgressCallback callback) {
    this.fileId = fileId;
    this.progressCallback = callback;
  }

  public FileId getFileId() {
    return fileId;
  }

  public int getNumFiles() {
    return numFiles;
  }

  public void setNumFiles(int numFiles) {
    this.numFiles = numFiles;
  }

  public int getNumDirectories() {
    return numDirectories;
  }

  public void setNumDirectories(int numDirectories) {
    this.numDirectories = numDirectories;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setDone(boolean done) {
    this.done = done;
  }

  public boolean isDone() {
    return done;
  }

  /**
   * Returns false only when a callback is present and returns false, which is how a callback asks
   * the caller to stop adding versions.
   */
  public boolean addToContents(SecureFileVersion fileVersion) {
    if (fileVersion.getBackupFile().isDirectory()) {
      ++numDirectories;
    } else {
      ++numFiles;
    }
    // size grows for directories too, by whatever source length their version reports.
    this.size += fileVersion.getVersion().getSourceLength();
    return updateProgress();
  }

  public boolean isEmpty() {
    // Checks only the two counters, so size plays no part in whether the tally is empty.
    return numDirectories + numFiles == 0;
  }

  private boolean updateProgress() {
    if (progressCallback != null) {
      return progressCallback.updateProgress(this);
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("FileContents[ ");
    buffer.append("fileId=").append(fileId);
    buffer.append(", files=").append(numFiles);
    buffer.append(", dirs=").append(numDirectories);
    buffer.append(", size=").append(size);
    buffer.append(", done=").append(done);
    buffer.append(" ]");
    return buffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void fromProtobuf(Message message) throws ProtoException {
    // Fields absent from the message keep their current values, so a message with no fields set
    // leaves this object unchanged, while a null or wrong-type message throws ProtoException.
    if (message != null && message instanceof LegacyStructure.FileContents) {
      LegacyStructure.FileContents protoMessage = (LegacyStructure.FileContents) message;
      if (protoMessage.hasFileId()) {
        this.fileId = new FileId(protoMessage.getFileId().toByteArray());
      }
      if (protoMessage.hasNumFiles()) {
        this.numFiles = protoMessage.getNumFiles();
      }
      if (protoMessage.hasNumDirectories()) {
        this.numDirectories = protoMessage.getNumDirectories();
      }
      if (protoMessage.hasSize()) {
        this.size = protoMessage.getSize();
      }
      if (protoMessage.hasDone()) {
        this.done = protoMessage.getDone();
      }
    } else {
      throw new ProtoException("Could not deserialize " + this.getClass().getName()
          + ". The incoming protobuf message is invalid.");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Message toProtobuf() {
    LegacyStructure.FileContents.Builder builder = LegacyStructure.FileContents.newBuilder();
    // A null fileId is simply left out, and fromProtobuf then keeps whatever fileId the receiving
    // object already had, whereas the four other fields are always written, zeros and false
    // included.
    if (this.fileId != null) {
      builder.setFileId(ByteString.copyFrom(fileId.array()));
    }
    builder.setNumFiles(this.numFiles);
    builder.setNumDirectories(this.numDirectories);
    builder.setSize(this.size);
    builder.setDone(this.done);
    assert builder.isInitialized();
    return builder.build();
  }
}
