/*
 * Server signal with no payload that a restore has begun. It extends ABackupMessage, yet its
 * protobuf form is also the empty default instance, and fromProtobuf only validates the type.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

/**
 * Message sent from the server to the client indicating that a restore has started.
 */
public final class RestoreStartedMessage extends ABackupMessage implements IBackupServerMessage, IProtobufSerializable {

	/**
	 * Has package access rather than private. getRemoteId returns it, so changing it changes the
	 * id this message is known by remotely.
	 */
	static final long serialVersionUID = 5963529869148889501L;

	public RestoreStartedMessage() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.messaging.message.IRemoteIdBasedMessage#getRemoteId()
	 */
	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.protos.api.IProtobufSerializable#fromProtobuf(com.google.protobuf.Message)
	 */
	@Override
	public void fromProtobuf(final Message message) throws ProtoException {
		// Type check only: null or a different message raises ProtoException, and nothing is read
		// from a valid one.
		if (message == null || !(message instanceof LegacyMessages.RestoreStartedMessage)) {
			throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
		}
		// nothing to deserialize!
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.protos.api.IProtobufSerializable#toProtobuf()
	 */
	@Override
	public Message toProtobuf() {
		// Returns the shared default instance, which the receiving fromProtobuf accepts as a valid
		// RestoreStartedMessage.
		return LegacyMessages.RestoreStartedMessage.getDefaultInstance();
	}
}
