/*
 * Wire form of the message that opens the security negotiation, using a fixed 34-byte layout: one
 * version byte, one algorithm-id byte, then 32 random bytes, with no length prefixes. The
 * serialVersionUID is returned as the remote id.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

/**
 * Starts the security protocol negotiation. Carries the protocol version, the symmetric algorithm id and 32 bytes of
 * server random.
 */
public class SecurityProviderReadyMessage extends Message implements IPriorityMessage {

    // IMPORTANT: This value cannot change, it is also used as the remote id.
    private static final long serialVersionUID = 1198185977181288098l;

    private byte protocolVersion;
    private byte symmetricAlgorithmId;
    private byte[] serverRandom;

    public SecurityProviderReadyMessage() {
    }

    public SecurityProviderReadyMessage(byte protocolVersion, byte symmetricAlgorithmId, byte[] serverRandom) {
        super();
        this.protocolVersion = protocolVersion;
        this.symmetricAlgorithmId = symmetricAlgorithmId;
        this.serverRandom = serverRandom;
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public byte getSymmetricAlgorithmId() {
        return symmetricAlgorithmId;
    }

    public byte[] getServerRandom() {
        return serverRandom;
    }

    @Override
    public byte[] toBytes() {
        // The size is fixed at 1 + 1 + 32. A random longer than 32 bytes throws
        // BufferOverflowException, and a shorter one leaves the tail zero-filled.
        ByteBuffer buf = ByteBuffer.allocate(34);
        buf.put(protocolVersion);
        buf.put(symmetricAlgorithmId);
        buf.put(serverRandom);
        return buf.array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        protocolVersion = buf.get();
        symmetricAlgorithmId = buf.get();
        // Always reads exactly 32 random bytes. Input shorter than 34 bytes throws
        // BufferUnderflowException, and any bytes beyond 34 are ignored.
        serverRandom = new byte[32];
        buf.get(serverRandom);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
