package com.renrilin.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Relative little-endian reads from a buffer, whatever the buffer's own byte order.
 */
public class LittleEndian {

    public static int getInt(ByteBuffer buf) {
        return buf.order() == ByteOrder.LITTLE_ENDIAN ? buf.getInt() : Integer.reverseBytes(buf.getInt());
    }

    public static long getLong(ByteBuffer buf) {
        return buf.order() == ByteOrder.LITTLE_ENDIAN ? buf.getLong() : Long.reverseBytes(buf.getLong());
    }

    public static char getChar(ByteBuffer buf) {
        return buf.order() == ByteOrder.LITTLE_ENDIAN ? buf.getChar() : Character.reverseBytes(buf.getChar());
    }
}
