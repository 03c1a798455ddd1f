/*
 * Abstract message whose payload is one boolean, written as a single byte by toBytes and read back
 * from the first byte by fromBytes.
 */
package com.renrilin.messaging.message;

public abstract class BooleanMessage extends Message {
    private static final long serialVersionUID = -8750635948816255707L;

    private boolean value;

    public BooleanMessage() {
    }
    
    public BooleanMessage(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] {com.renrilin.io.Byte.fromBoolean(value)};
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Only bytes[0] is read; a null or empty array throws instead of leaving value unchanged.
        value = com.renrilin.io.Byte.toBoolean(bytes[0]);
    }
}
