/*
 * A request message that carries one peer id, held in PeerIdMessage. It converts to and from the
 * LegacyMessages.FindPeerMessage protobuf, writing and reading only that id.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;

/**
 * Requests the ip address and port of a peer.
 */
public final class FindPeerMessage extends PeerIdMessage implements ISecureMessage, ILocatorMessage,
    IProtobufSerializable {
    private static final long serialVersionUID = 2417741088589106572L;

    public FindPeerMessage() {
    }

    public FindPeerMessage(long peerId) {
        super(peerId);
    }

    @Override
    public long getRemoteId() {
        // The serialization id doubles as the message's remote type id, so changing it changes
        // both.
        return serialVersionUID;
    }

    @Override
    public com.google.protobuf.Message toProtobuf() {
        LegacyMessages.FindPeerMessage.Builder b = LegacyMessages.FindPeerMessage.newBuilder();
        b.setPeerId(getPeerId());
        assert b.isInitialized();
        return b.build();
    }

    @Override
    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        // Null or any other protobuf type raises ProtoException naming this class.
        if (message != null && (message instanceof LegacyMessages.FindPeerMessage)) {
            LegacyMessages.FindPeerMessage incomingMessage = (LegacyMessages.FindPeerMessage) message;
            // If the peer id is absent, the current id is kept.
            if (incomingMessage.hasPeerId())
                setPeerId(incomingMessage.getPeerId());
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                + ". The incoming protobuf message is invalid.");
        }
    }
}
