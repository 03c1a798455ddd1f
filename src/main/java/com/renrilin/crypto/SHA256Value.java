/*
 * Wraps a 32-byte SHA-256 digest and rejects any other length; createNull gives an all-zero
 * instance to stand for an empty value.
 */
package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

public class SHA256Value extends ByteArray {
    private static final long serialVersionUID = -8108616929377504699L;
    public static final int LENGTH = 32;

    public SHA256Value(byte[] bytes) {
        super(bytes);
        if (bytes.length != LENGTH) {
            throw new RuntimeException("Invalid SHA-256 checksum length=" + bytes.length);
        }
    }

    public static SHA256Value createNull() {
        return new SHA256Value(new byte[LENGTH]);
    }
}
