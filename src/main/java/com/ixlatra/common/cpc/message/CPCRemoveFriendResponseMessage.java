/*
 * Answers a remove-friend request with no fields of its own beyond the inherited peer response. On
 * the wire it wraps the parent's PeerResponseMessage inside a
 * LegacyMessages.CPCRemoveFriendResponseMessage. toProtobuf nests the parent's protobuf, and
 * fromProtobuf unwraps it and hands it back to the parent.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCRemoveFriendResponseMessage extends CPCResponseMessage implements IProtobufSerializable {

    private static final long serialVersionUID = -766997343036848694L;

    public CPCRemoveFriendResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof LegacyMessages.CPCRemoveFriendResponseMessage)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        LegacyMessages.CPCRemoveFriendResponseMessage incoming = (LegacyMessages.CPCRemoveFriendResponseMessage) message;
        // Without a peer response, the inherited state is left as it was rather than reset.
        if (incoming.hasPeerResponse()) {
            super.fromProtobuf(incoming.getPeerResponse());
        }
    }

    public Message toProtobuf() {
        LegacyMessages.CPCRemoveFriendResponseMessage.Builder builder = LegacyMessages.CPCRemoveFriendResponseMessage.newBuilder();
        // The cast relies on the parent's toProtobuf returning a
        // CoreStructure.PeerResponseMessage; any other type throws ClassCastException.
        builder.setPeerResponse((CoreStructure.PeerResponseMessage) super.toProtobuf());
        assert builder.isInitialized();
        return builder.build();
    }

}
