/*
 * Stand-in for JNIWrapper's integer values; see Parameter.
 */
package com.jniwrapper;

/**
 * An integer of a fixed width; a value set is cut to that width and read back signed or unsigned.
 */
public abstract class IntegerParameter extends Parameter {

    private final int length;
    private final boolean signed;
    private long value;

    protected IntegerParameter(int length, boolean signed, long value) {
        this.length = length;
        this.signed = signed;
        setValue(value);
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        if (length < 8) {
            long mask = (1L << (8 * length)) - 1;
            value &= mask;
            if (signed && (value & (1L << (8 * length - 1))) != 0) {
                value |= ~mask;
            }
        }
        this.value = value;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
