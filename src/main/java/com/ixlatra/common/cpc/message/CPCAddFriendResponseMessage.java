/*
 * Add-friend response that extends the base peer response with the id of the newly added friend
 * user. toProtobuf nests the parent's PeerResponseMessage and always writes friendUserId;
 * fromProtobuf restores each part only if present, and fromObject copies the parent state before
 * the id.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCAddFriendResponseMessage extends CPCResponseMessage implements IProtobufSerializable {

    private static final long serialVersionUID = -4102628502210994407L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Zero is the value until setFriendUserId is called, and it is written to the protobuf like
     * any other id.
     */
    private int friendUserId = 0; // User id that was just added

    public void setFriendUserId(int newFriendUserId) {
        friendUserId = newFriendUserId;
    }

    public int getFriendUserId() { 
        return friendUserId;         
    }

    @Override
    public void fromObject(Object o) {
        // Copies the inherited response state first.
        super.fromObject(o);
        CPCAddFriendResponseMessage msg = (CPCAddFriendResponseMessage) o;
        
        friendUserId = msg.friendUserId;
    }
    
	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof LegacyMessages.CPCAddFriendResponseMessage)) {
			throw new ProtoException("Could not deserialize "+getClass().getName()+". The incoming protobuf message is invalid.");
		}
		LegacyMessages.CPCAddFriendResponseMessage incoming = (LegacyMessages.CPCAddFriendResponseMessage)message;
		if (incoming.hasPeerResponse()) {
			super.fromProtobuf(incoming.getPeerResponse());
		}
		// If the sender left the id out, the value already held (0 on a new instance) is kept.
		if (incoming.hasFriendUserId()) {
			friendUserId = incoming.getFriendUserId();
		}
	}

	@Override
	public Message toProtobuf() {
		LegacyMessages.CPCAddFriendResponseMessage.Builder builder = LegacyMessages.CPCAddFriendResponseMessage.newBuilder();
		builder.setPeerResponse((CoreStructure.PeerResponseMessage) super.toProtobuf());
		builder.setFriendUserId(friendUserId);
		
		assert builder.isInitialized();
		return builder.build();
	}

}
