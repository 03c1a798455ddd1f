/*
 * Carries a single short protocol number as a two-byte payload.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

public class PublicKeyRequestMessage extends Message implements IPriorityMessage {
    private static final long serialVersionUID = -8160946765305031783L;
    private short protocol;

    public PublicKeyRequestMessage() {}

    public PublicKeyRequestMessage(short protocol) {
        this.protocol = protocol;
    }

    // protocol specific byte array transforms
    @Override
    public byte[] toBytes() {
        // Exactly two bytes in ByteBuffer's default big-endian order, e.g. protocol 1 becomes
        // {0x00, 0x01}.
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.putShort(protocol);
        return buf.array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // Reads only the first two bytes and ignores any extra; fewer than two throws
        // BufferUnderflowException.
        protocol = buf.getShort();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
