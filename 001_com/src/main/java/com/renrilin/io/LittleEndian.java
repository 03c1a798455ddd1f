package com.renrilin.io;

import java.nio.ByteBuffer;

/**
 * Relative little-endian reads from a buffer, whatever the buffer's own byte order.
 */
public class LittleEndian {

    public static int getInt(ByteBuffer buf) {
        return Integer.reverseBytes(buf.getInt());
    }

    public static long getLong(ByteBuffer buf) {
        return Long.reverseBytes(buf.getLong());
    }

    public static char getChar(ByteBuffer buf) {
        return Character.reverseBytes(buf.getChar());
    }
}
