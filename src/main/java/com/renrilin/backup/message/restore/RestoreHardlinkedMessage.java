package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.IPriorityMessage;

import java.nio.ByteBuffer;

/**
 * Once a block stream has been received by the c42 client, any hard-linked file versions must be restored separately.
 * This message is used to pull those file contents down from the server.
 */
public final class RestoreHardlinkedMessage extends ABackupMessage implements ISecureBackupClientMessage,
	IPriorityMessage {

	private static final long serialVersionUID = -3354126853474139185L;

	private FileId fileId;

	public RestoreHardlinkedMessage() {
	}

	public RestoreHardlinkedMessage(final FileId fileId) {
		this.fileId = fileId;
	}

	public FileId getFileId() {
		return fileId;
	}

	public void setFileId(final FileId fileId) {
		this.fileId = fileId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.backup.message.ABackupMessage#fromBytes(byte[])
	 */
	@Override
	public void fromBytes(final byte[] b) {
		final ByteBuffer buf = ByteBuffer.wrap(b);
		// Reads exactly 16 bytes, the size of an MD5-sized id, and any extra bytes are ignored.
		fileId = new FileId(MD5Value.getMD5Bytes(buf));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.backup.message.ABackupMessage#toBytes()
	 */
	@Override
	public byte[] toBytes() {
		// Fixed at 16 bytes because the only field is the 16-byte file id, and a null fileId
		// throws here.
		final ByteBuffer buf = ByteBuffer.allocate(16);
		buf.put(fileId.array());
		buf.flip();
		return buf.array();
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
}
