package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

/**
 * Carries the symmetrically encrypted handshake hash that completes the exchange.
 */
public class SecurityProviderFinishedMessage extends Message implements IPriorityMessage {

    // IMPORTANT: This value cannot change, it is also used as the remote id.
    private static final long serialVersionUID = 5539034187725111710l;

    private byte[] symetricEncryptedHandshakeHash;

    public SecurityProviderFinishedMessage() {
    }

    public SecurityProviderFinishedMessage(byte[] symetricEncryptedHandshakeHash) {
        super();
        this.symetricEncryptedHandshakeHash = symetricEncryptedHandshakeHash;
    }

    public byte[] getSymetricEncryptedHandshakeHash() {
        return symetricEncryptedHandshakeHash;
    }

    @Override
    public byte[] toBytes() {
        // The hash bytes are the entire body; a null hash yields a null body.
        return symetricEncryptedHandshakeHash;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // The incoming array is kept as given, so later changes to it show through the getter.
        symetricEncryptedHandshakeHash = bytes;
    }

    @Override
    public long getRemoteId() {
        // Remote id is the serial id; changing either breaks type matching with peers.
        return serialVersionUID;
    }

}
