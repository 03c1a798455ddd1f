/*
 * Answers a peer lookup that found nothing, carrying only the searched peer id. toProtobuf writes
 * that id into the legacy PeerNotFoundMessage protobuf. fromProtobuf reads it back and leaves the
 * id unchanged when the field is absent.
 */
package com.renrilin.peer.message;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

/** @see ILocatorMessage */
public final class PeerNotFoundMessage extends PeerIdMessage implements ILocatorMessage, IProtobufSerializable {
	private static final long serialVersionUID = -6274044050453578628L;

	public PeerNotFoundMessage() {
		super();
	}

	public PeerNotFoundMessage(long peerId) {
		super(peerId);
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public Message toProtobuf() {
		final LegacyMessages.PeerNotFoundMessage.Builder b = LegacyMessages.PeerNotFoundMessage.newBuilder();
		
		b.setPeerId(getPeerId());
		
		assert b.isInitialized();
		return b.build();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// Null input or any other protobuf type is rejected with a ProtoException.
		if (message != null && message instanceof LegacyMessages.PeerNotFoundMessage) {
			LegacyMessages.PeerNotFoundMessage incomingMessage = (LegacyMessages.PeerNotFoundMessage) message;
			if (incomingMessage.hasPeerId()) {
				setPeerId(incomingMessage.getPeerId());
			}
		}
		else {
			throw new ProtoException(
					"Could not deserialize " + getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
		}
	}
}
