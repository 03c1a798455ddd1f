package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The client sends this message to the server when it wants to get information regarding the contents of a specific file
 * version.
 */
public final class GetFileContentsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {

	/**
	 * Remote id and serialVersionUID share this value.
	 */
	private static final long serialVersionUID = 188226663461900776L;

	public GetFileContentsMessage() {
		super();
	}

	/**
	 * The query names the file version whose contents are wanted.
	 */
	public GetFileContentsMessage(final BackupQueryData backupQueryData) {
		super(backupQueryData);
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
