package com.renrilin.messaging.message;

import java.nio.ByteBuffer;

/**
 * Carries one long, sent on the wire as eight bytes.
 */
public abstract class LongMessage extends Message {
    private static final long serialVersionUID = -1L;

    private long value;

    public LongMessage() {
    }

    public LongMessage(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public byte[] toBytes() {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        value = ByteBuffer.wrap(bytes).getLong();
    }

    @Override
    public String toString() {
        return super.toString() + this.value;
    }
}
