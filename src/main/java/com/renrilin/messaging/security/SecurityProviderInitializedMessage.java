/*
 * Wire form of the 128-bit "initialized" step of the security exchange, with the same layout as
 * the 256-bit variant. toBytes writes each array after a 4-byte length, and fromBytes reads the
 * package first and then the hash. The serialVersionUID is returned as the remote id, so it must
 * stay distinct from the 256-bit message's value. The no-argument constructor leaves both arrays
 * null until fromBytes runs.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Carries the public key encrypted package and the symmetrically encrypted handshake hash (128bit).
 */
public class SecurityProviderInitializedMessage extends Message implements IPriorityMessage {

    // IMPORTANT: This value cannot change, it is also used as the remote id.
    private static final long serialVersionUID = -7236314829915754949l;

    private byte[] publicKeyEncryptedPackage;
    private byte[] symetricEncryptedHandshakeHash;

    public SecurityProviderInitializedMessage() {
    }

    public SecurityProviderInitializedMessage(byte[] publicKeyEncryptedPackage, byte[] symetricEncryptedHandshakeHash) {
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
        // Eight bytes of big-endian length headers plus both payloads. For example, a 128-byte
        // package and a 32-byte hash give 168 bytes. A null field throws here.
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
        // Each length is validated before the package and hash arrays are sized, so the two reads
        // are always bounded by the bytes actually present.
        int pbLen = readLength(buf);
        publicKeyEncryptedPackage = new byte[pbLen];
        buf.get(publicKeyEncryptedPackage);
        int symLen = readLength(buf);
        symetricEncryptedHandshakeHash = new byte[symLen];
        buf.get(symetricEncryptedHandshakeHash);
    }

    /**
     * A negative value, or one beyond buf.remaining(), is treated as truncated input and throws
     * BufferUnderflowException. Extra bytes after the hash are left unread.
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
