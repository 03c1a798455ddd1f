/*
 * Answers a peer lookup with the found peer's location, exchanged as the legacy PeerFoundMessage
 * protobuf. toProtobuf writes the location when one is set. fromProtobuf picks a secure or plain
 * PeerLocation depending on the key fields the protobuf carries, parses it, and stores it through
 * setLocation.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

/** @see ILocatorMessage */
public final class PeerFoundMessage extends PeerLocationMessage2 implements ISecureMessage, ILocatorMessage, IProtobufSerializable {
	private static final long serialVersionUID = -7081374652037568676L;

	public PeerFoundMessage() {
		super();
	}

	public PeerFoundMessage(PeerLocation location) {
		super(location);
	}

	@Override
	public long getRemoteId() {
		// The serialVersionUID is also returned as this message's remote id.
		return serialVersionUID;
	}

	@Override
	public Message toProtobuf() {
		final LegacyMessages.PeerFoundMessage.Builder b = LegacyMessages.PeerFoundMessage.newBuilder();
		
		if (location != null) {
			b.setPeerLocation((CoreStructure.PeerLocation) location.toProtobuf());
		}
		
		assert b.isInitialized();
		return b.build();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// Null or any other protobuf type throws. A message with no peer location leaves the
		// current location unchanged.
		if (message != null && message instanceof LegacyMessages.PeerFoundMessage) {
			LegacyMessages.PeerFoundMessage peerFoundMessage = (LegacyMessages.PeerFoundMessage) message;
			if (peerFoundMessage.hasPeerLocation()) {
				CoreStructure.PeerLocation locProto = peerFoundMessage.getPeerLocation();
				
				PeerLocation peerLocation = null;
				// A location with either the transport public key or the requestable field present
				// is parsed as a SecurePeerLocation; otherwise a plain PeerLocation is used.
				if (locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()) {
					peerLocation = new SecurePeerLocation();
				}
				else {
					peerLocation = new PeerLocation();
				}
				peerLocation.fromProtobuf(locProto);
				
				setLocation(peerLocation);
			}
		}
		else {
			throw new ProtoException("Could not deserialize " + getClass().getCanonicalName() +
					". The incoming protobuf message is invalid.");			
		}
	}
}
