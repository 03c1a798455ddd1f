package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.google.common.io.BaseEncoding;
import com.twmacinta.util.MD5;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An immutable-by-convention wrapper of a byte array with value equality, byte ordering and hex
 * text, plus static helpers for plain byte arrays.
 */
public class ByteArray implements Serializable, Comparable<ByteArray> {

    private static final long serialVersionUID = 5238467829146853245L;

    public static final byte[] EMPTY_ARRAY = new byte[0];

    private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();

    private final byte[] array;

    public ByteArray(byte[] array) {
        this.array = array;
    }

    /**
     * The UTF-8 bytes of the text.
     */
    public ByteArray(String s) {
        this(Utf8.getBytes(s));
    }

    /**
     * Joins the arrays, in order, into one.
     */
    public ByteArray(byte[]... arrays) {
        int len = 0;
        for (byte[] a : arrays) {
            len += a.length;
        }
        this.array = new byte[len];
        int pos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, this.array, pos, a.length);
            pos += a.length;
        }
    }

    public ByteArray(ByteArray... arrays) {
        this(toArrays(arrays));
    }

    private static byte[][] toArrays(ByteArray[] arrays) {
        byte[][] a = new byte[arrays.length][];
        for (int i = 0; i < arrays.length; i++) {
            a[i] = arrays[i].array;
        }
        return a;
    }

    public static ByteArray wrap(byte[] array) {
        return new ByteArray(array);
    }

    public byte[] array() {
        return this.array;
    }

    public byte[] getArray() {
        return this.array;
    }

    public int length() {
        return this.array.length;
    }

    public byte[] subArray(int offset, int length) {
        return Arrays.copyOfRange(this.array, offset, offset + length);
    }

    public boolean startsWith(ByteArray prefix) {
        return this.array.length >= prefix.array.length
                && Arrays.equals(this.array, 0, prefix.array.length, prefix.array, 0, prefix.array.length);
    }

    public String asHex() {
        return asHex(this.array);
    }

    public MD5Value getChecksum() {
        return MD5Value.newMD5Value(MD5.generateChecksum(this.array));
    }

    @Override
    public int compareTo(ByteArray o) {
        return Arrays.compare(this.array, o.array);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.array);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof byte[]) {
            return Arrays.equals(this.array, (byte[]) obj);
        }
        return obj instanceof ByteArray && Arrays.equals(this.array, ((ByteArray) obj).array);
    }

    @Override
    public String toString() {
        return asHex();
    }

    // // byte[] helpers

    public static boolean equals(byte[] a1, byte[] a2) {
        return Arrays.equals(a1, a2);
    }

    public static boolean equals(ByteArray a1, ByteArray a2) {
        return a1 == null ? a2 == null : a2 != null && Arrays.equals(a1.array, a2.array);
    }

    /**
     * Lower-case hex, two digits a byte; null gives null.
     */
    public static String asHex(byte[] bytes) {
        return bytes == null ? null : HEX.encode(bytes);
    }

    /**
     * Reads hex in either case; throws IllegalArgumentException for text that is not hex.
     */
    public static byte[] fromHex(String hex) {
        return HEX.decode(hex.toLowerCase());
    }

    public static String toString(byte[] bytes) {
        return bytes == null ? "null" : asHex(bytes);
    }
}
