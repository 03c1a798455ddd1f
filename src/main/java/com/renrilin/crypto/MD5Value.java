/*
 * Wraps a 16-byte MD5 digest and treats an all-zero array as the marker for "no value", converting
 * between that marker and Java null when bytes are read from a buffer or written out.
 */
package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;

public class MD5Value extends ByteArray {
    static final long serialVersionUID = -5620433760201584692L;

    public static final int LENGTH = 16;

    public static final byte[] NULL = new byte[LENGTH];    //Let's go all zeros.  Lets ignore the chances that we might have that data.

    public MD5Value(byte[] array) {
        super(array);
        // Any length other than 16 is rejected, so every instance holds exactly one digest.
        if (array.length != LENGTH) {
            throw new RuntimeException("Invalid MD5 checksum length=" + array.length);
        }
    }

    public static MD5Value newMD5Value(byte[] bytes) {
        return (bytes != null) ? new MD5Value(bytes) : null;
    }

    /**
     * Converts all zeros MD5 byte arrays to null.
     */
    public static byte[] nullCheck(byte[] bytes) {
        return bytes == null || equals(bytes, NULL) ? null : bytes;
    }

    public static final byte[] toNullBytes(ByteArray ba) {
        return ba != null ? ba.array() : NULL;
    }

    public static boolean isNull(MD5Value val) {
        return val == null ? true : equals(val.array(), NULL);
    }

    public static byte[] getMD5Bytes(ByteBuffer buf) {
        return getMD5Bytes(buf, false);
    }

    /**
     * Always consumes exactly 16 bytes from the buffer's position, even when nullCheck then turns
     * an all-zero result into null.
     */
    public static byte[] getMD5Bytes(ByteBuffer buf, boolean nullCheck) {
        byte[] bytes = new byte[LENGTH];
        buf.get(bytes);

        return nullCheck ? nullCheck(bytes) : bytes;
    }

    public static MD5Value getNullableMD5Bytes(ByteBuffer buf) {
        return newMD5Value(getMD5Bytes(buf, true));
    }
}
