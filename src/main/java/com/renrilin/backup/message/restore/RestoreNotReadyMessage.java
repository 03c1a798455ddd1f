/*
 * Server signal with no payload saying a restore is not ready. It extends EmptyMessage, and its
 * protobuf form is the default instance of LegacyMessages.RestoreNotReadyMessage, so fromProtobuf
 * only checks the incoming type.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.messaging.message.EmptyMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

/**
 * Message sent from the server to the client indicating that a restore is not ready.
 * 
 */
public final class RestoreNotReadyMessage extends EmptyMessage implements IBackupServerMessage, IProtobufSerializable {

	private static final long serialVersionUID = -4768268374905133648L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.messaging.message.IRemoteIdBasedMessage#getRemoteId()
	 */
	@Override
	public long getRemoteId() {
		// The remote id is the serialVersionUID, so the two change together.
		return serialVersionUID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.protos.api.IProtobufSerializable#fromProtobuf(com.google.protobuf.Message)
	 */
	@Override
	public void fromProtobuf(final Message message) throws ProtoException {
		// There are no fields to copy, so the right type is all that is needed. Null or another
		// type raises ProtoException.
		if (message == null || !(message instanceof LegacyMessages.RestoreNotReadyMessage)) {
			throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.protos.api.IProtobufSerializable#toProtobuf()
	 */
	@Override
	public Message toProtobuf() {
		// The shared default instance is returned instead of building one, because the message
		// carries no fields.
		return LegacyMessages.RestoreNotReadyMessage.getDefaultInstance();
	}
}
