package com.renrilin.crypto;

import java.nio.ByteBuffer;

/**
 * The weak checksum of rsync over a window of bytes: a is the sum of the bytes and b the sum of the running sums of a,
 * both mod 2^16, and the value is a | b << 16. After {@link #init} the window can be moved on one byte at a time with
 * {@link #roll}, which gives the same value as calculating the moved window afresh.
 */
public class RollingChecksum {
    private byte[] window;
    private int first;
    private int a;
    private int b;

    /**
     * Starts a window over len bytes of buf from offset. The window keeps its own copy of the bytes.
     */
    public void init(byte[] buf, int offset, int len) {
        window = new byte[len];
        System.arraycopy(buf, offset, window, 0, len);
        first = 0;
        a = 0;
        b = 0;
        for (int i = 0; i < len; i++) {
            a += window[i] & 0xff;
            b += a;
        }
    }

    /**
     * Moves the window on by one byte: its first byte leaves and next comes in at the end.
     */
    public void roll(byte next) {
        int out = window[first] & 0xff;
        a += (next & 0xff) - out;
        b += a - window.length * out;
        window[first] = next;
        first = (first + 1) % window.length;
    }

    public int getValue() {
        return (a & 0xffff) | (b << 16);
    }

    public static int calculate(byte[] buf) {
        return calculate(buf, 0, buf.length);
    }

    public static int calculate(byte[] buf, int offset, int len) {
        RollingChecksum checksum = new RollingChecksum();
        checksum.init(buf, offset, len);
        return checksum.getValue();
    }

    /**
     * Calculates the bytes from the buffer's position to its limit, leaving the position as it is.
     */
    public static int calculate(ByteBuffer buf) {
        byte[] bytes = new byte[buf.remaining()];
        buf.duplicate().get(bytes);
        return calculate(bytes);
    }
}
