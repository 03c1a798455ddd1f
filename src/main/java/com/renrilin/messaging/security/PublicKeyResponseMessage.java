package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

/**
 * Response to the PublicKeyRequestMessage.
 */
public class PublicKeyResponseMessage extends Message implements IPriorityMessage {

    // IMPORTANT: This value cannot change, it is also used as the remote id.
    private static final long serialVersionUID = -7693595631089218702l;

    private byte[] publicKey;

    public PublicKeyResponseMessage() {
    }

    public PublicKeyResponseMessage(byte[] publicKey) {
        super();
        this.publicKey = publicKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    @Override
    public byte[] toBytes() {
        // The key bytes are the whole wire body, with no length prefix or header; the array is
        // returned as held, not copied.
        return publicKey;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        publicKey = bytes;
    }

    @Override
    public long getRemoteId() {
        // Sent as the message type id, so it must match the peer's value.
        return serialVersionUID;
    }

}
