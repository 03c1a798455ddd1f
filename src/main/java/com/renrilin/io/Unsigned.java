package com.renrilin.io;

/**
 * Unsigned values in network (big-endian) byte order.
 */
public class Unsigned {

    public static short fromUnsignedByte(byte[] bytes, int offset) {
        return (short) (bytes[offset] & 0xff);
    }

    public static int fromUnsignedShort(short value) {
        return value & 0xffff;
    }

    public static int fromUnsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    public static long fromUnsignedInt(byte[] bytes, int offset) {
        return ((long) fromUnsignedShort(bytes, offset) << 16) | fromUnsignedShort(bytes, offset + 2);
    }

    public static byte[] toUnsignedShortArray(int value) {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    public static byte[] toUnsignedIntArray(long value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }
}
