package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.Session;

import java.nio.ByteBuffer;

/**
 * Buffer for messages containing file data to be saved and other file meta data.
 */
public abstract class ABackupDataMessage extends ABackupMessage {

  private static final long serialVersionUID = -2164702448931712286L;

  // Fixed size of the block info header: blockNumber (8) + sourceLength (4) + sourceWeakChecksum (4)
  // + sourceStrongChecksum (16) + state (1) + type (1) + backupLength (4) + backupChecksum (16)
  private static final int BLOCK_DATA_SIZE = 54;

  private static final int CHECKSUM_SIZE = 16;

  // possible header lengths:
  // unencrypted -> 1 (secured flag) + BLOCK_DATA_SIZE
  // encrypted -> 1 (secured flag) + 4 (int) + encrypted size of BLOCK_DATA_SIZE

  private static final int MAX_DATA_BYTES = 31457280;

  public ABackupDataMessage() {
  }

  protected BackupData backupData;

  public ABackupDataMessage(BackupData backupData) {
    this.backupData = backupData;
  }

  protected final ICipherPair getCipher() {
    Session s = getSession();
    return s != null ? s.getSessionCipherPair() : null;
  }

  public static int getMessageHeaderSize(ICipherPair cipher) {
    int headerSize;
    if (cipher != null) {
      // Example: an encrypted header takes 1 flag byte, plus 4 length bytes, plus the cipher's
      // output size for 54 bytes.
      int encryptedBlockDataSize = cipher.getEncryptOutputSize(BLOCK_DATA_SIZE);
      // message begins with Byte (secure or not)
      headerSize = Byte.SIZE / Byte.SIZE + Integer.SIZE / Byte.SIZE + encryptedBlockDataSize;
    } else {
      // An unsecured header is 1 flag byte plus 54 block bytes, 55 bytes in all.
      headerSize = Byte.SIZE / Byte.SIZE + BLOCK_DATA_SIZE;
    }
    return headerSize;
  }

  public BackupData getBackupData() {
    return backupData;
  }

  @Override
  public void fromBytes(byte[] bytes) {
    fromBytes(ByteBuffer.wrap(bytes));
  }

  public void fromBytes(ByteBuffer buffer) {
    // IF THIS METHOD CHANGES, IT MUST BE KEPT IN SYNC WITH toBytes AND getMessageHeaderSize!!!

    boolean secured = com.renrilin.io.Byte.toBoolean(buffer.get());
    ByteBuffer headerBuffer;
    if (secured) {
      // decrypt header
      ICipherPair cipherPair = getCipher();
      // This length is the one putMessageHeader wrote, which is the cipher's encrypt output size
      // for BLOCK_DATA_SIZE.
      int encryptedHeaderLen = buffer.getInt();
      int decryptOutputSize = cipherPair.getDecryptOutputSize(encryptedHeaderLen);
      headerBuffer = ByteBuffer.allocate(decryptOutputSize);
      // need to limit the buffer when decrypting so the decryption method knows where to stop!
      int origLimit = buffer.limit();
      // The limit is moved back in the finally block so that the block data after the header can
      // still be read, even when decryption fails.
      buffer.limit(buffer.position() + encryptedHeaderLen);
      try {
        cipherPair.decrypt(buffer, headerBuffer);
      } catch (CryptoException e) {
        throw new RuntimeException(e);
      } finally {
        buffer.limit(origLimit);
        // set headerBuffer limit to where the decrypted data ends
        headerBuffer.flip();
      }
    } else {
      // With no encryption, the header fields and the block data come from the same buffer, one
      // after the other.
      headerBuffer = buffer; // just read from the buffer
    }
    long blockNumber = headerBuffer.getLong();
    int sourceLength = headerBuffer.getInt();
    int sourceWeakChecksum = headerBuffer.getInt();
    byte[] sourceStrongChecksum = new byte[CHECKSUM_SIZE];
    headerBuffer.get(sourceStrongChecksum);
    byte state = headerBuffer.get();
    byte type = headerBuffer.get();
    int backupLength = headerBuffer.getInt();
    byte[] backupChecksum = new byte[CHECKSUM_SIZE];
    headerBuffer.get(backupChecksum);

    // The size check runs before the length check, so an oversized value is reported as invalid
    // rather than as incomplete.
    if (backupLength > MAX_DATA_BYTES) {
      throw new RuntimeException("Invalid data length! - MAX_DATA_BYTES=" + MAX_DATA_BYTES + ", backupLength="
          + backupLength);
    }
    // After the header, exactly backupLength bytes must remain, with no trailing bytes and no
    // short read.
    if (buffer.remaining() != backupLength) {
      String errMsg = "Did not receive the full data! - backupLength=" + backupLength + ", rem=" + buffer.remaining();
      throw new RuntimeException(errMsg);
    }

    // The BackupData is given the source buffer positioned at the start of the data, not a copy of
    // the data.
    backupData = new BackupData(blockNumber, sourceLength, sourceWeakChecksum, new MD5Value(sourceStrongChecksum),
        state, type, new MD5Value(backupChecksum), buffer);
  }

  @Override
  public byte[] toBytes() {
    // Only the remaining bytes of the data buffer are written, so the buffer's position must
    // already be at the start of the data.
    int dataLength = backupData.getDataBuffer().remaining();
    ByteBuffer buffer = ByteBuffer.allocate(getMessageHeaderSize(getCipher()) + dataLength);
    putMessageHeader(buffer);
    buffer.put(backupData.getDataBuffer().duplicate());
    return buffer.array();
  }

  /**
   * Puts just the header for this message into the given buffer. The data must be put into the buffer separately
   * outside of this method!
   */
  protected final void putMessageHeader(ByteBuffer buffer) {
    // IF THIS METHOD CHANGES, IT MUST BE KEPT IN SYNC WITH fromBytes!!!
    ICipherPair cipherPair = getCipher();
    // Whether the header is encrypted depends only on whether the session has a cipher pair; a
    // null session or cipher means plaintext.
    boolean secured = cipherPair != null;
    if (secured) {
      // The header is built in its own buffer first so that it can be encrypted as a single unit
      // before being written out.
      ByteBuffer headerBuffer = ByteBuffer.allocate(BLOCK_DATA_SIZE);

      // don't write to buffer directly - need to separate because of encryption!
      fillBlockInfo(headerBuffer); // create a buffer for the non-data part of the message

      headerBuffer.flip();

      int encryptOutputSize = cipherPair.getEncryptOutputSize(BLOCK_DATA_SIZE);
      // write the flag and the encrypted header length, then the encrypted header
      buffer.put(com.renrilin.io.Byte.fromBoolean(secured));
      // The declared length is the predicted output size, so it has to match what encrypt actually
      // writes, or fromBytes will read the wrong boundary.
      buffer.putInt(encryptOutputSize);
      try {
        cipherPair.encrypt(headerBuffer, buffer);
      } catch (CryptoException e) {
        throw new RuntimeException(e);
      }
    } else {
      buffer.put(com.renrilin.io.Byte.fromBoolean(secured));
      fillBlockInfo(buffer); // create a buffer for the non-data part of the message
    }
  }

  private final void fillBlockInfo(ByteBuffer buffer) {
    // The length written here comes from getBackupLength, not from the buffer's remaining bytes,
    // but fromBytes requires the two to be equal.
    int dataLength = backupData.getBackupLength();

    // Make sure to update BLOCK_DATA_SIZE when this is changed!
    buffer.putLong(backupData.getBlockNumber());
    buffer.putInt(backupData.getSourceLength());
    buffer.putInt(backupData.getSourceWeakChecksum());
    buffer.put(backupData.getSourceStrongChecksum().array());
    buffer.put(backupData.getState());
    buffer.put(backupData.getType());
    buffer.putInt(dataLength);
    buffer.put(backupData.getBackupChecksum().array());
  }

  @Override
  public int length() {
    // This must agree with toBytes, which allocates exactly this many bytes.
    return getMessageHeaderSize(getCipher()) + backupData.getDataBuffer().remaining();
  }

  @Override
  public long getRemoteId() {
    return 0;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
    b.append(backupData);
    b.append("]");
    return b.toString();
  }

}
