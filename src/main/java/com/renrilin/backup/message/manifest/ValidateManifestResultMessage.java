/*
 * Returns the server's verdict on a manifest validation: four validity flags, a last block number,
 * a timestamp, replace and cancel flags, and an optional transaction checksum. toBytes writes a
 * 22-byte fixed part and appends the checksum's 16 bytes only when one is set. fromBytes reads the
 * fixed part in the same order and takes the checksum only from a 38-byte array.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ValidateManifestResultMessage extends Message implements ISecureBackupServerMessage {
    private static final long serialVersionUID = 1734184293017293262L;

    private boolean txValid;
    private boolean bmfValid;
    private boolean propsValid;
    private boolean pathsValid;
    private long lastBlockNum;
    private long timestamp;
    private boolean replace;
    /**
     * Set by the single-argument constructor or by setCancelValidating; the constructor that takes
     * the results leaves it false.
     */
    private boolean cancelValidating;
    /**
     * Null means no checksum is sent, which makes the encoded payload 22 bytes instead of 38.
     */
    private MD5Value txChecksum;

    public ValidateManifestResultMessage() {
    }

    /**
     * All other fields keep their defaults (false, zero and a null checksum), so this message
     * encodes to 22 bytes.
     */
    public ValidateManifestResultMessage(boolean cancelValidating) {
        this.cancelValidating = cancelValidating;
    }

    /**
     * cancelValidating is not a parameter here, so it stays false unless setCancelValidating is
     * called later.
     */
    public ValidateManifestResultMessage(boolean isTxValid, boolean isBmfValid, boolean isPropsValid,
            boolean isPathsValid, long lastBlockNum, long lastTimestamp, boolean replace, MD5Value txChecksum) {
        this.txValid = isTxValid;
        this.bmfValid = isBmfValid;
        this.propsValid = isPropsValid;
        this.pathsValid = isPathsValid;
        this.lastBlockNum = lastBlockNum;
        this.timestamp = lastTimestamp;
        this.replace = replace;
        this.txChecksum = txChecksum;
    }

    public boolean isTxValid() {
        return txValid;
    }

    public boolean isBmfValid() {
        return bmfValid;
    }

    public boolean isPropsValid() {
        return propsValid;
    }

    public boolean isPathsValid() {
        return pathsValid;
    }

    public long getLastBlockNum() {
        return lastBlockNum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isReplace() {
        return replace;
    }

    public boolean isCancelValidating() {
        return cancelValidating;
    }

    public void setCancelValidating(boolean cancelValidating) {
        this.cancelValidating = cancelValidating;
    }

    public MD5Value getTxChecksum() {
        return txChecksum;
    }

    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        txValid = com.renrilin.io.Byte.toBoolean(buf.get());
        bmfValid = com.renrilin.io.Byte.toBoolean(buf.get());
        propsValid = com.renrilin.io.Byte.toBoolean(buf.get());
        pathsValid = com.renrilin.io.Byte.toBoolean(buf.get());
        // The two longs follow the first four flag bytes, at offsets 4 and 12; the last two flags
        // sit at offsets 20 and 21.
        lastBlockNum = buf.getLong();
        timestamp = buf.getLong();
        replace = com.renrilin.io.Byte.toBoolean(buf.get());
        cancelValidating = com.renrilin.io.Byte.toBoolean(buf.get());
        // With exactly 22 bytes nothing remains and txChecksum stays null; any other trailing
        // length, such as 10 bytes, is ignored without error.
        if (buf.hasRemaining()) {
            // The checksum is optional and read only when exactly 16 bytes follow the 22 fixed bytes
            if (buf.remaining() == 16) {
                byte[] checksumBytes = new byte[16];
                buf.get(checksumBytes, 0, 16);
                if (Arrays.equals(checksumBytes, MD5Value.NULL)) { // an all-null checksum leaves txChecksum unset
                    return;
                }
                // Reached only when the 16 bytes differ from MD5Value.NULL, so a checksum equal to
                // that constant does not survive a toBytes and fromBytes round trip.
                txChecksum = new MD5Value(checksumBytes);
            }
        }
    }

    public byte[] toBytes() {
        // 6 booleans + 2 longs; the checksum is optional
        int length = 22;
        if (this.txChecksum != null) {
            length += 16; // room for the txChecksum bytes
        }
        ByteBuffer buf = ByteBuffer.allocate(length);
        buf.put(com.renrilin.io.Byte.fromBoolean(this.txValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(this.bmfValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(this.propsValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(this.pathsValid));
        buf.putLong(this.lastBlockNum);
        buf.putLong(this.timestamp);
        buf.put(com.renrilin.io.Byte.fromBoolean(this.replace));
        buf.put(com.renrilin.io.Byte.fromBoolean(this.cancelValidating));
        if (txChecksum != null) {
            // Only the first 16 bytes of the checksum array are written, matching the 16 that
            // fromBytes expects.
            buf.put(txChecksum.array(), 0, 16);
        }
        return buf.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ValidateManifestResultMessage[");
        buffer.append("txValid = ").append(txValid);
        buffer.append(", bmfValid = ").append(bmfValid);
        buffer.append(", propsValid = ").append(propsValid);
        buffer.append(", pathsValid = ").append(pathsValid);
        buffer.append(", lastBlockNum = ").append(lastBlockNum);
        buffer.append(", timestamp = ").append(timestamp);
        buffer.append(", replace = ").append(replace);
        buffer.append(", cancelValidating = ").append(cancelValidating);
        // A null checksum appears as the text null, since StringBuilder.append prints null for a
        // null reference.
        buffer.append(", txChecksum = ").append(txChecksum);

        buffer.append("]");
        return buffer.toString();
    }
}
