/*
 * Wraps a single SHA-256 MessageDigest for incremental hashing: call init to reset it, feed bytes
 * through any update overload, then call digest. The static generateChecksum helpers do all three
 * steps on a fresh instance for one array or buffer.
 */
package com.renrilin.sha;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256 {

    private final MessageDigest md;

    public SHA256() {
        try {
            this.md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 algorithm missing", e);
        }
    }

    public void init() {
        md.reset();
    }

    public void update(ByteBuffer buffer) {
        // Reads the buffer's backing array from position up to limit without moving position.
        // array() throws for a direct or read-only buffer.
        update(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
    }

    public void update(byte[] bytes) {
        update(bytes, 0, bytes.length);
    }

    public void update(byte[] bytes, int offset, int length) {
        md.update(bytes, offset, length);
    }

    public byte[] digest() {
        // MessageDigest.digest resets the state, so the same instance can hash the next input
        // without calling init.
        return md.digest();
    }

    public static final byte[] generateChecksum(byte[] bytes) {
        SHA256 sha = new SHA256();
        sha.update(bytes);
        return sha.digest();
    }

    public static final byte[] generateChecksum(ByteBuffer buffer) {
        SHA256 sha = new SHA256();
        sha.update(buffer);
        return sha.digest();
    }
}
