/*
 * Data block sent from server to client during a restore. It reuses the ABackupDataMessage byte
 * layout and, for protobuf, splits that layout into a header field and a data field. toProtobuf
 * serializes with super.toBytes and cuts at getMessageHeaderSize for the current cipher.
 * fromProtobuf concatenates the two parts in the same order and parses them with super.fromBytes,
 * so both sides must agree on the header size.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.ABackupDataMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.utils.ByteArray;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.nio.ByteBuffer;

/**
 * Carries a block of backup data from the server to the client during a restore.
 */
public final class RestoreBackupDataMessage extends ABackupDataMessage implements IBackupServerMessage,
	IProtobufSerializable {

	private static final long serialVersionUID = -2987724302219335224L;

	public RestoreBackupDataMessage() {
		super();
	}

	public RestoreBackupDataMessage(final BackupData backupData) {
		super(backupData);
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
		// Null or a message of another type raises ProtoException.
		if (message != null && message instanceof LegacyMessages.RestoreBackupDataMessage) {
			final LegacyMessages.RestoreBackupDataMessage m = (LegacyMessages.RestoreBackupDataMessage) message;
			// Reassemble header and data into the wire format and parse that
			final ByteBuffer buffer = ByteBuffer.allocate(m.getBlockHeader().size() + m.getBlockData().size());
			// Header bytes go first, since super.fromBytes reads the header from the start of the
			// buffer.
			buffer.put(ByteBuffer.wrap(m.getBlockHeader().toByteArray()));
			buffer.put(ByteBuffer.wrap(m.getBlockData().toByteArray()));
			// flip sets the limit to the bytes written and the position back to zero, so parsing
			// starts at the header.
			buffer.flip();
			super.fromBytes(buffer);
		}
		else {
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
		final LegacyMessages.RestoreBackupDataMessage.Builder builder = LegacyMessages.RestoreBackupDataMessage.newBuilder();
		final ByteArray bytes = ByteArray.wrap(super.toBytes());
		// The header size depends on the cipher, so blocks with different ciphers split at
		// different offsets.
		final int headerLength = ABackupDataMessage.getMessageHeaderSize(super.getCipher());
		final ByteString header = ByteString.copyFrom(bytes.subArray(0, headerLength));
		// The second argument works as a length here. For a 100-byte message with a 40-byte
		// header, the body is the 60 bytes starting at offset 40, as the assert below checks.
		final ByteString body = ByteString.copyFrom(bytes.subArray(headerLength, bytes.length() - headerLength));
		builder.setBlockHeader(header);
		builder.setBlockData(body);
		// Confirms the split neither drops nor repeats bytes. It is checked only with assertions
		// enabled.
		assert ((header.size() + body.size()) == bytes.length());
		assert builder.isInitialized();
		return builder.build();
	}
}
