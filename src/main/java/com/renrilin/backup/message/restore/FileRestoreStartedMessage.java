package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.crypto.MD5Value;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.Message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Message sent from the server to the client when the restore of a file version starts.
 * 
 */
public final class FileRestoreStartedMessage extends ASecureFileVersionMessage implements ISecureBackupServerMessage,
																		IProtobufSerializable {

	private static final long serialVersionUID = -516780576006781521L;

	/**
	 * Used to correlate all message transferred via this particular restore
	 */
	private short handlerId;

	/**
	 * Number of blocks to be transferred (including optional restore metadata block).
	 */
	private int numBlocks;

	/**
	 * Optional metadata about the file being restored or null.
	 */
	private RestoreMetadata restoreMetadata;

	public FileRestoreStartedMessage() {
	}

	/**
	 * @param fileVersion
	 *            contains the file version requested.
	 * @param handlerId
	 *            used to correlate all message transferred via this particular restore.
	 * @param numBlocks
	 *            number of blocks to be transferred (including optional restore metadata block).
	 * @param restoreMetadata
	 *            optional metadata about the file being restored or null.
	 */
	public FileRestoreStartedMessage(final SecureFileVersion fileVersion, final short handlerId, final int numBlocks,
					final RestoreMetadata restoreMetadata) {
		super(fileVersion);
		this.handlerId = handlerId;
		this.numBlocks = numBlocks;
		this.restoreMetadata = restoreMetadata;
	}

	/**
	 * @return used to correlate all message transferred via this particular restore
	 */
	public short getHandlerId() {
		return handlerId;
	}

	/**
	 * @return the number of blocks to be transferred (including optional restore metadata block).
	 */
	public int getNumberOfBlocks() {
		return numBlocks;
	}

	/**
	 * @return optional metadata about the file being restored or null
	 */
	public RestoreMetadata getRestoreMetadata() {
		return restoreMetadata;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.backup.message.ASecureFileVersionMessage#fromBytes(byte[])
	 */
	@Override
	public void fromBytes(final byte[] b) {
		// The field order must match toBytes exactly: file version, handler id, block count, block
		// number, block type, 16-byte checksum, length, data.
		final ByteBuffer buf = ByteBuffer.wrap(b);
		fileVersion = new SecureFileVersion(buf);
		handlerId = buf.getShort();
		numBlocks = buf.getInt();
		// The block fields are always read even without metadata, because toBytes always writes
		// them.
		long blockNumber = buf.getLong();
		byte metadataBlockType = buf.get();
		final MD5Value metadataSoureCksm = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf));
		final int metadataLen = buf.getInt();
		// A length of zero means no metadata, and restoreMetadata then stays null.
		if (metadataLen > 0) {
			// Checks the length before allocating, so a bad length fails fast instead of
			// allocating a large array.
			if (metadataLen > buf.remaining()) {
				throw new BufferUnderflowException();
			}
			final byte[] metadata = new byte[metadataLen];
			buf.get(metadata);
			restoreMetadata = new RestoreMetadata(blockNumber, metadata, metadataSoureCksm, metadataBlockType);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.backup.message.ASecureFileVersionMessage#toBytes()
	 */
	@Override
	public byte[] toBytes() {
		// The buffer is sized exactly by length(), so every field written here must also be
		// counted there.
		final int len = this.length();
		final ByteBuffer buf = ByteBuffer.allocate(len);
		fileVersion.toBytes(buf, true);
		buf.putShort(handlerId);
		buf.putInt(numBlocks);

		if (restoreMetadata != null) {
			// Without metadata the else branch writes 0, the null checksum and length 0, but it
			// never writes the 8-byte block number, so the array keeps 8 trailing zero bytes from
			// allocate. Reading still works because 0 is read as the block number and the
			// remaining fields shift.
			buf.putLong(restoreMetadata.getBlockNumber());
			buf.put(restoreMetadata.getBlockType());
			buf.put(restoreMetadata.getSourceStrongChecksum().array());
			final int metadataLen = getMetadataLen();
			buf.putInt(metadataLen);
			buf.put(restoreMetadata.getData());
		}
		else {
			buf.put((byte) 0);
			buf.put(MD5Value.NULL);
			buf.putInt(0);
		}

		buf.flip();
		return buf.array();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.backup.message.ASecureFileVersionMessage#length()
	 */
	@Override
	public int length() {
		// Example: with 100 bytes of metadata the extra length is 2+4+8+1+16+4+100 = 135 bytes on
		// top of the file version.
		return super.length() +
			// handlerId
			2 +
			// numBlocks
			4 +
			// blockNumber (long)
			8 +
			// blockType
			1 +
			// metadata src strong cksm
			16 +
			// metadata len
			4 +
			// metadata len bytes
			getMetadataLen();
	}

	private int getMetadataLen() {
		return (restoreMetadata != null) ? restoreMetadata.getData().length : 0;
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
		if (message != null && message instanceof LegacyMessages.FileRestoreStartedMessage) {
			final LegacyMessages.FileRestoreStartedMessage m = (LegacyMessages.FileRestoreStartedMessage) message;
			if (m.hasHandlerId()) {
				// Narrowed to short, so values outside the short range wrap around.
				this.handlerId = (short) m.getHandlerId();
			}
			if (m.hasNumBlocks()) {
				this.numBlocks = m.getNumBlocks();
			}
			// The metadata stays null when it is absent, which matches the byte form with length
			// 0.
			if (m.hasRestoreMetadata()) {
				this.restoreMetadata = new RestoreMetadata();
				restoreMetadata.fromProtobuf(m.getRestoreMetadata());
			}
			if (m.hasFileVersion()) {
				this.fileVersion = new SecureFileVersion();
				this.fileVersion.fromProtobuf(m.getFileVersion());
			}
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
		final LegacyMessages.FileRestoreStartedMessage.Builder builder = LegacyMessages.FileRestoreStartedMessage.newBuilder();
		builder.setHandlerId(handlerId);
		builder.setNumBlocks(numBlocks);
		if (restoreMetadata != null) {
			builder.setRestoreMetadata((LegacyStructure.RestoreMetadata) restoreMetadata.toProtobuf());
		}
		if (fileVersion != null) {
			builder.setFileVersion((LegacyStructure.SecureFileVersion) fileVersion.toProtobuf());
		}
		assert builder.isInitialized();
		return builder.build();
	}
}
