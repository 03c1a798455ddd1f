/*
 * Carries one MD5 checksum for a data key; toBytes writes it as a fixed 16-byte payload and
 * fromBytes rebuilds the field from such bytes.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

public final class DataKeyChangedMessage extends ABackupMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = 2137151537995274671L;

    private MD5Value dataKeyChecksum; 
    
    public DataKeyChangedMessage() {
    }
    
    public DataKeyChangedMessage(MD5Value dataKeyChecksum) {
        this.dataKeyChecksum = dataKeyChecksum;
    }

    public MD5Value getDataKeyChecksum() {
        return dataKeyChecksum;
    }
    
    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // Reads the checksum from the start of the wrapped buffer, mirroring the single field that
        // toBytes writes.
        this.dataKeyChecksum = new MD5Value(MD5Value.getMD5Bytes(buf, true));
    }

    public byte[] toBytes() {
        // Sixteen bytes is the whole payload, so whatever toNullBytes returns must fit this size
        // or put throws BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.put(MD5Value.toNullBytes(this.dataKeyChecksum));
        return buf.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
