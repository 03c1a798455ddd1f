/*
 * Packs manifest state for validation into a fixed 49-byte payload: a transaction-log checksum,
 * the last source block number, a properties checksum, the pathsLastModifiedSum long and a
 * selectedForBackup flag. fromBytes reads the fields back in exactly the order toBytes writes
 * them.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

public final class ValidateManifestMessage extends ABackupMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = -9057943356219637172L;
    private MD5Value txLogChecksum;
    private long lastSourceBlockNum;
    private MD5Value propertiesChecksum;
    private long pathsLastModifiedSum;
    /**
     * Filled from the constructor's archived argument.
     */
    private boolean selectedForBackup;

    public ValidateManifestMessage() {
    }

    public ValidateManifestMessage(MD5Value txLogChecksum, long lastSourceBlockNum, MD5Value propertiesChecksum,
            long pathsLastModifiedSum, boolean archived) {
        this.txLogChecksum = txLogChecksum;
        this.lastSourceBlockNum = lastSourceBlockNum;
        this.propertiesChecksum = propertiesChecksum;
        this.pathsLastModifiedSum = pathsLastModifiedSum;
        this.selectedForBackup = archived;
    }

    public long getLastSourceBlockNum() {
        return lastSourceBlockNum;
    }

    public MD5Value getTxLogChecksum() {
        return txLogChecksum;
    }

    public MD5Value getPropertiesChecksum() {
        return propertiesChecksum;
    }

    public long getPathsLastModifiedSum() {
        return pathsLastModifiedSum;
    }

    public boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // Each checksum is taken as the next MD5 bytes from the buffer, so this read must consume
        // exactly the 16 bytes toBytes wrote for it, or every later field shifts.
        this.txLogChecksum = new MD5Value(MD5Value.getMD5Bytes(buf, true));
        this.lastSourceBlockNum = buf.getLong();
        this.propertiesChecksum = new MD5Value(MD5Value.getMD5Bytes(buf, true));
        this.pathsLastModifiedSum = buf.getLong();
        this.selectedForBackup = com.renrilin.io.Byte.toBoolean(buf.get());
    }

    public byte[] toBytes() {
        // 16 * 2 for the two checksums, plus 8 * 2 for the two longs, plus 1 for the flag, gives
        // 49 bytes.
        ByteBuffer buf = ByteBuffer.allocate(16 * 2 + (Long.SIZE / Byte.SIZE) * 2 + 1);
        buf.put(MD5Value.toNullBytes(this.txLogChecksum));
        buf.putLong(this.lastSourceBlockNum);
        buf.put(MD5Value.toNullBytes(this.propertiesChecksum));
        buf.putLong(this.pathsLastModifiedSum);
        buf.put(com.renrilin.io.Byte.fromBoolean(this.selectedForBackup));
        return buf.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
