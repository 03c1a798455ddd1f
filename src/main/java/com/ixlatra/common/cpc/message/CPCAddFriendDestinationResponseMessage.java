/*
 * Response to the add-friend-destination request, holding no fields of its own. Its protobuf form
 * wraps the parent's PeerResponseMessage in a peerResponse field, and reading reverses this by
 * handing that nested message back to CPCResponseMessage.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCAddFriendDestinationResponseMessage extends CPCResponseMessage implements IProtobufSerializable {

    private static final long serialVersionUID = -3695431927512615540L;
    
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof LegacyMessages.CPCAddFriendDestinationResponseMessage)) {
			throw new ProtoException("Could not deserialize " + getClass().getName() +
										". The incoming protobuf message is invalid.");
		}
    	LegacyMessages.CPCAddFriendDestinationResponseMessage incoming = (LegacyMessages.CPCAddFriendDestinationResponseMessage) message;
		// Without a peer response, the inherited state is left as it was.
		if (incoming.hasPeerResponse()) {
			super.fromProtobuf(incoming.getPeerResponse());
		}
	}

	@Override
	public Message toProtobuf() {
		LegacyMessages.CPCAddFriendDestinationResponseMessage.Builder builder = LegacyMessages.CPCAddFriendDestinationResponseMessage.newBuilder();
		// Assumes the parent's toProtobuf returns a CoreStructure.PeerResponseMessage; any other
		// type fails here with ClassCastException.
		builder.setPeerResponse((CoreStructure.PeerResponseMessage) super.toProtobuf());
		
    	assert builder.isInitialized();
		return builder.build();
	}

}
