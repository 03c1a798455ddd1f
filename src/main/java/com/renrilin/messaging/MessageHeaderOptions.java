/*
 * Holds the sixteen option flags of a message header as two bytes and reads or writes single bits
 * by position. Positions 0 to 4 are named flags and 12 to 15 a user range that MessageHeader
 * enforces. Equality and hashing follow the byte contents.
 */
package com.renrilin.messaging;

import java.util.Arrays;

public class MessageHeaderOptions {

    public static final int ENCRYPTION_OPTION = 0;
    public static final int COMPRESSION_OPTION = 1;
    public static final int NONCE_OPTION = 2;
    public static final int MAC_OPTION = 3;
    public static final int ECC_OPTION = 4;

    public static final int USER_OPTION_START = 12;
    public static final int USER_OPTION_END = 15;

    private byte[] options;

    /**
     * @param options Length must be equal to {@code MessageHeader.OPTIONS_LENGTH}.
     */
    public MessageHeaderOptions(byte[] options) {
        // Checked only when assertions are enabled; otherwise an array of another length is
        // accepted.
        assert options.length == MessageHeader.OPTIONS_LENGTH;
        // The caller's array is kept, not copied, so writes through set show up in the array
        // getBytes returns and MessageHeader serializes.
        this.options = options;
    }

    public byte[] getBytes() {
        return options;
    }

    public boolean get(int position) {
        if (position < 0 || position > 15)
            throw new IllegalArgumentException("Option position index out of range. position=" + position);
        // Example: position 13 selects byte 1 and bit 13 % 8 = 5, mask 0x20.
        int ordinal = position < 8 ? 0 : 1;
        byte b = options[ordinal];
        return (b & (1 << (position % 8))) == (1 << (position % 8));
    }

    /**
     * Sets the bit in <code>options</code> at <code>position</code>: positions 0-7 are in the first byte,
     * 8-15 in the second, each counted from the least significant bit.
     */
    public void set(int position, boolean value) {
        if (position < 0 || position > 15)
            throw new IllegalArgumentException("Option position index out of range. position=" + position + " value=" + value);
        int ordinal = position < 8 ? 0 : 1;
        // OR turns the chosen bit on and AND with the inverted mask turns it off, leaving the
        // other bits of that byte unchanged.
        if (value)
            options[ordinal] = (byte) (options[ordinal] | (1 << (position % 8)));
        else
            options[ordinal] = (byte) (options[ordinal] & ~(1 << (position % 8)));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(options);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MessageHeaderOptions other = (MessageHeaderOptions) obj;
        if (!Arrays.equals(options, other.options))
            return false;
        return true;
    }


}
