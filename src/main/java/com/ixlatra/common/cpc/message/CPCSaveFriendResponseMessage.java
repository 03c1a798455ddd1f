/*
 * Save-friend response whose protobuf form nests the inherited peer response in a peerResponse
 * field, in the same way as the save-computer response.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCSaveFriendResponseMessage extends CPCResponseMessage implements IProtobufSerializable {
    private static final long serialVersionUID = 4346531597249359352L;

    @Override
    public long getRemoteId() {
        return CPCSaveFriendResponseMessage.serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message protoSaveFriendResponseMessage) throws ProtoException {
        // Rejects null and any other protobuf type with ProtoException before touching state.
        if ((protoSaveFriendResponseMessage == null)
            || (!(protoSaveFriendResponseMessage instanceof LegacyMessages.CPCSaveFriendResponseMessage))) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName()
                + ". The incoming protobuf message is invalid.");
        }
        LegacyMessages.CPCSaveFriendResponseMessage msg =
            (LegacyMessages.CPCSaveFriendResponseMessage) protoSaveFriendResponseMessage;
        // Only a present peerResponse is handed to the superclass; otherwise the inherited state
        // stays as it was.
        if (msg.hasPeerResponse()) {
            super.fromProtobuf(msg.getPeerResponse());
        }
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCSaveFriendResponseMessage.Builder saveFriendResponseMessageBuilder =
            LegacyMessages.CPCSaveFriendResponseMessage.newBuilder();
        // The superclass result is cast to CoreStructure.PeerResponseMessage; a different type
        // would throw ClassCastException.
        saveFriendResponseMessageBuilder.setPeerResponse((CoreStructure.PeerResponseMessage) super.toProtobuf());
        assert saveFriendResponseMessageBuilder.isInitialized();
        return saveFriendResponseMessageBuilder.build();
    }

}
