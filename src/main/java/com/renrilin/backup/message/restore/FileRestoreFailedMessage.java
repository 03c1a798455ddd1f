/*
 * Server message reporting that restoring one SecureFileVersion failed. It holds only the
 * fileVersion inherited from ASecureFileVersionMessage and maps it to and from
 * LegacyMessages.FileRestoreFailedMessage. toProtobuf writes the version only when it is non-null,
 * and fromProtobuf sets it only when the incoming message has one, leaving it unchanged otherwise.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.Message;

/**
 * Message sent from the server to the client to indicate that restoring a file version failed.
 * 
 */
public final class FileRestoreFailedMessage extends ASecureFileVersionMessage implements ISecureBackupServerMessage,
																				IProtobufSerializable {

	private static final long serialVersionUID = -6246527093498409199L;

	public FileRestoreFailedMessage() {
		super();
	}

	public FileRestoreFailedMessage(final SecureFileVersion fileVersion) {
		super(fileVersion);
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
		// Null or any other message type goes to the else branch and raises ProtoException.
		if (message != null && message instanceof LegacyMessages.FileRestoreFailedMessage) {
			final LegacyMessages.FileRestoreFailedMessage m = (LegacyMessages.FileRestoreFailedMessage) message;
			if (m.hasFileVersion()) {
				// A fresh SecureFileVersion is created and then filled from the nested protobuf,
				// replacing any previous value.
				this.fileVersion = new SecureFileVersion();
				this.fileVersion.fromProtobuf(m.getFileVersion());
			}
		}
		else {
			// The message names the concrete class so the failing type shows in the exception.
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
		final LegacyMessages.FileRestoreFailedMessage.Builder builder = LegacyMessages.FileRestoreFailedMessage.newBuilder();
		if (fileVersion != null) {
			// The cast relies on SecureFileVersion.toProtobuf returning a
			// LegacyStructure.SecureFileVersion, and anything else throws ClassCastException.
			builder.setFileVersion((LegacyStructure.SecureFileVersion) fileVersion.toProtobuf());
		}
		// Checked only with assertions enabled. build() itself throws when required fields are
		// unset.
		assert builder.isInitialized();
		return builder.build();
	}
}
