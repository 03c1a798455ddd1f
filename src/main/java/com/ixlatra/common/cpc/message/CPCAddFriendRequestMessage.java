/*
 * Add-friend request carrying one optional friend offer code; it mirrors the destination variant
 * field for field but maps to the LegacyMessages.CPCAddFriendRequestMessage protobuf. fromObject
 * takes the code from another instance, and the protobuf methods translate in both directions,
 * with null meaning absent.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCAddFriendRequestMessage extends CPCRequestMessage implements IProtobufSerializable {

    private static final long serialVersionUID = 2288324375556584581L;

    private String friendOfferCode;

    public CPCAddFriendRequestMessage() {
    }

    public CPCAddFriendRequestMessage(final String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    public void fromObject(Object o) {
        CPCAddFriendRequestMessage msg = (CPCAddFriendRequestMessage) o;
        this.friendOfferCode = msg.friendOfferCode;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Output looks like CPCAddFriendRequestMessage@123[ friendOfferCode=ABC ], with a null
        // code printed as the word null.
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("friendOfferCode=").append(this.friendOfferCode);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
	public Message toProtobuf() {
		LegacyMessages.CPCAddFriendRequestMessage.Builder builder = LegacyMessages.CPCAddFriendRequestMessage.newBuilder();
		// Leaving the field unset, rather than passing null into the builder, avoids the
		// NullPointerException that protobuf setters throw.
		if (friendOfferCode != null) {
			builder.setFriendOfferCode(friendOfferCode);
		}
		
		assert builder.isInitialized();
		return builder.build();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof LegacyMessages.CPCAddFriendRequestMessage)) {
			throw new ProtoException("Could not deserialize "+getClass().getName()+". The incoming protobuf message is invalid.");
		}
		LegacyMessages.CPCAddFriendRequestMessage incoming = (LegacyMessages.CPCAddFriendRequestMessage)message;
		// When the field is absent the current value stays, so reading into a reused instance can
		// keep an earlier code.
		if (incoming.hasFriendOfferCode()) {
			friendOfferCode = incoming.getFriendOfferCode();
		}
	}

}
