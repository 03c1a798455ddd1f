/*
 * Encodes a source id and a required flag into a 9-byte payload, the long first and then one byte
 * for the flag, and decodes them in the same order.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;

import java.nio.ByteBuffer;

public final class MaintainArchiveMessage extends ABackupMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = 2195643505465632253L;
    private long              sourceId;
    private boolean           required;

    public MaintainArchiveMessage() {
    }

    public MaintainArchiveMessage(long sourceId, boolean required) {
        this.sourceId = sourceId;
        this.required = required;
    }

    public long getSourceId() {
        return sourceId;
    }

    public boolean isRequired() {
        return required;
    }

    public void fromBytes(byte[] bytes) {
        // Fields must be read in the order toBytes writes them, 8 bytes of source id then 1 flag
        // byte; a shorter array makes getLong or get throw BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        this.sourceId = buf.getLong();
        this.required = com.renrilin.io.Byte.toBoolean(buf.get());
    }

    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate((Long.SIZE / Byte.SIZE) + 1);
        buf.putLong(sourceId);
        buf.put(com.renrilin.io.Byte.fromBoolean(required));
        // flip only resets position and limit; array still returns the full 9-byte backing array.
        buf.flip();
        return buf.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
