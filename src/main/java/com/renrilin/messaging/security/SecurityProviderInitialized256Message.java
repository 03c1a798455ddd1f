/*
 * Wire form of the 256-bit "initialized" step of the security exchange. toBytes packs the two byte
 * arrays into one length-prefixed buffer, and fromBytes splits such a buffer back into the two
 * fields. The class's serialVersionUID doubles as the remote id that identifies the message type.
 * The no-argument constructor leaves both arrays null until fromBytes fills them.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Carries the public key encrypted package and the symmetrically encrypted handshake hash (256bit).
 */
public class SecurityProviderInitialized256Message extends Message implements IPriorityMessage {

    // IMPORTANT: This value cannot change, it is also used as the remote id.
    private static final long serialVersionUID = -7236314829915754999l;

    private byte[] publicKeyEncryptedPackage;
    private byte[] symetricEncryptedHandshakeHash;

    public SecurityProviderInitialized256Message() {
    }

    public SecurityProviderInitialized256Message(byte[] publicKeyEncryptedPackage, byte[] symetricEncryptedHandshakeHash) {
        super();
        this.publicKeyEncryptedPackage = publicKeyEncryptedPackage;
        this.symetricEncryptedHandshakeHash = symetricEncryptedHandshakeHash;
    }

    public byte[] getPublicKeyEncryptedPackage() {
        return publicKeyEncryptedPackage;
    }

    public byte[] getSymetricEncryptedHandshakeHash() {
        return symetricEncryptedHandshakeHash;
    }

    @Override
    public byte[] toBytes() {
        int pbLen = publicKeyEncryptedPackage.length;
        int symLen = symetricEncryptedHandshakeHash.length;
        // Each array gets its own 4-byte big-endian length prefix. For example, a 3-byte package
        // and a 2-byte hash give 4+3+4+2 = 13 bytes. Both fields must be non-null at this point.
        ByteBuffer buf = ByteBuffer.allocate(4 + pbLen + 4 + symLen);
        buf.putInt(pbLen);
        buf.put(publicKeyEncryptedPackage);
        buf.putInt(symLen);
        buf.put(symetricEncryptedHandshakeHash);
        return buf.array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        int pbLen = readLength(buf);
        publicKeyEncryptedPackage = new byte[pbLen];
        buf.get(publicKeyEncryptedPackage);
        int symLen = readLength(buf);
        symetricEncryptedHandshakeHash = new byte[symLen];
        buf.get(symetricEncryptedHandshakeHash);
    }

    /**
     * Rejects a negative prefix or one longer than the bytes still left, so a corrupt header fails
     * with BufferUnderflowException before an array of that size is allocated. Bytes after the
     * hash are never checked.
     */
    private static int readLength(ByteBuffer buf) {
        int len = buf.getInt();
        if (len < 0 || len > buf.remaining()) {
            throw new BufferUnderflowException();
        }
        return len;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
