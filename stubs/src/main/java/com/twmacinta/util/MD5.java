/*
 * Stand-in for the MD5 class of com.twmacinta.util, which no registry serves: MD5 checksums handed
 * on to java.security.MessageDigest, with the members this project calls.
 */
package com.twmacinta.util;

import com.renrilin.utils.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A running MD5 digest; one instance holds state and is not synchronized.
 */
public class MD5 {

    private final MessageDigest md;

    public MD5() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 algorithm missing", e);
        }
    }

    /**
     * Starts a new digest, dropping whatever was fed in before.
     */
    public void init() {
        md.reset();
    }

    public void update(byte[] bytes) {
        md.update(bytes);
    }

    public void update(byte[] bytes, int offset, int length) {
        md.update(bytes, offset, length);
    }

    /**
     * Feeds the remaining bytes without moving the buffer's position.
     */
    public void update(ByteBuffer buffer) {
        md.update(buffer.duplicate());
    }

    public void update(ByteArray bytes) {
        md.update(bytes.array());
    }

    public void update(byte b) {
        md.update(b);
    }

    /**
     * Feeds the four bytes of the value, high byte first.
     */
    public void update(int i) {
        md.update(ByteBuffer.allocate(4).putInt(i).array());
    }

    /**
     * Feeds each char as two bytes, high byte first.
     */
    public void update(char[] chars) {
        ByteBuffer b = ByteBuffer.allocate(chars.length * 2);
        b.asCharBuffer().put(chars);
        md.update(b.array());
    }

    /**
     * Feeds only the low byte of each char, so strings that differ only above it hash alike.
     */
    public void update(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) s.charAt(i);
        }
        md.update(bytes);
    }

    /**
     * Returns the 16-byte checksum of everything fed in and starts a new digest.
     */
    public byte[] getValue() {
        return md.digest();
    }

    public static byte[] generateChecksum(byte[] bytes) {
        MD5 md5 = new MD5();
        md5.update(bytes);
        return md5.getValue();
    }

    public static byte[] generateChecksum(ByteBuffer buffer) {
        MD5 md5 = new MD5();
        md5.update(buffer);
        return md5.getValue();
    }

    public static byte[] generateChecksum(char[] chars) {
        MD5 md5 = new MD5();
        md5.update(chars);
        return md5.getValue();
    }

    public static byte[] generateChecksum(String s) {
        MD5 md5 = new MD5();
        md5.update(s);
        return md5.getValue();
    }

    /**
     * Returns the checksum of the file's contents.
     */
    public static byte[] getHash(File file) throws IOException {
        MD5 md5 = new MD5();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                md5.update(buf, 0, n);
            }
        }
        return md5.getValue();
    }
}
