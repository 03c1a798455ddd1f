/*
 * Carries a NAT callback: the NAT id, target peer id and public location held by the invite
 * message it extends. It is exchanged as the legacy NATCallbackMessage protobuf and identified by
 * its own remote id. fromProtobuf fills the fields from a received protobuf, toProtobuf builds one
 * from them, and the byte methods are inherited from the invite.
 */
package com.renrilin.peer.message;

import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class NATCallbackMessage extends NATInviteMessage {
	private static final long serialVersionUID = 9438095076034310L;

	public NATCallbackMessage() {
		super();
	}

	public NATCallbackMessage(long natId, long targetPeerId, PeerLocation ipl) {
		super(natId, targetPeerId, ipl);
	}

	@Override
	public long getRemoteId() {
		// Returns this class's own constant rather than the invite's, so a callback and an invite
		// have different remote ids.
		return serialVersionUID;
	}
	
	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// Only the callback protobuf type is accepted; null or an invite protobuf goes to the
		// exception branch. Fields absent from the message keep their current values.
		if (message != null && message instanceof LegacyMessages.NATCallbackMessage) {
			LegacyMessages.NATCallbackMessage incomingMessage = (LegacyMessages.NATCallbackMessage) message;
			if (incomingMessage.hasNatId()) {
				setNatId(incomingMessage.getNatId());
			}
			if (incomingMessage.hasTargetPeerId()) {
				setTargetPeerId(incomingMessage.getTargetPeerId());
			}
			if (incomingMessage.hasPeerLocation()) {
				PeerLocation p = new PeerLocation();
				p.fromProtobuf(incomingMessage.getPeerLocation());
				setPublicLocation(p);
			}
		}
		else {
			throw new ProtoException("Could not deserialize " + getClass().getCanonicalName() +
					". The incoming protobuf message is invalid.");
		}
	}
	
	@Override
	public Message toProtobuf() {
		final LegacyMessages.NATCallbackMessage.Builder builder = LegacyMessages.NATCallbackMessage.newBuilder();
		builder.setNatId(getNatId());
		builder.setTargetPeerId(getTargetPeerId());
		// The location is optional on the wire, and a null location is not written.
		if (getPublicLocation() != null) {
			builder.setPeerLocation((CoreStructure.PeerLocation) getPublicLocation().toProtobuf());
		}
		assert builder.isInitialized();
		
		return builder.build();
	}
}
