/*
 * Request carrying a friend offer code, convertible both ways with the LegacyMessages protobuf of
 * the same name via toProtobuf and fromProtobuf, and copyable from another instance via
 * fromObject. A null code is left out of the protobuf, and an absent one leaves the field
 * untouched on read, so a null survives a round trip into a new instance.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCAddFriendDestinationRequestMessage extends CPCRequestMessage implements IProtobufSerializable {

    private static final long serialVersionUID = -7232825055390631597L;

    private String friendOfferCode;

    public CPCAddFriendDestinationRequestMessage() {
    }

    public CPCAddFriendDestinationRequestMessage(final String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    public void fromObject(Object o) {
        CPCAddFriendDestinationRequestMessage msg = (CPCAddFriendDestinationRequestMessage) o;
        this.friendOfferCode = msg.friendOfferCode;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("friendOfferCode=").append(this.friendOfferCode);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
	public Message toProtobuf() {
		LegacyMessages.CPCAddFriendDestinationRequestMessage.Builder builder = LegacyMessages.CPCAddFriendDestinationRequestMessage.newBuilder();
		// Protobuf Java builders reject null in setters, so the optional field is set only when a
		// code exists.
		if (friendOfferCode != null) {
			builder.setFriendOfferCode(friendOfferCode);
		}
		
		// This check runs only when JVM assertions are enabled; build() itself throws if required
		// fields are unset.
		assert builder.isInitialized();
		return builder.build();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// The instanceof check already rejects null; either case becomes a ProtoException naming
		// this class.
		if (message == null || !(message instanceof LegacyMessages.CPCAddFriendDestinationRequestMessage)) {
			throw new ProtoException("Could not deserialize "+getClass().getName()+". The incoming protobuf message is invalid.");
		}
		LegacyMessages.CPCAddFriendDestinationRequestMessage incoming = (LegacyMessages.CPCAddFriendDestinationRequestMessage)message;
		if (incoming.hasFriendOfferCode()) {
			friendOfferCode = incoming.getFriendOfferCode();
		}
	}

}
