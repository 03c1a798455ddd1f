/*
 * Abstract message with no payload: toBytes returns null and fromBytes ignores any bytes it gets.
 */
package com.renrilin.messaging.message;

public abstract class EmptyMessage extends Message {
    private static final long serialVersionUID = 4329209950699339971L;

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public void fromBytes(byte[] bytes) {
    }
}
