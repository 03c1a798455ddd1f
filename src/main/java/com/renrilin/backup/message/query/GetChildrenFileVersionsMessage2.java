package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * For the passed in path query, get all of the children file change sets. The "pathQuery" passed in will represent a
 * directory for which you will get all of the children of that directory.
 */
public final class GetChildrenFileVersionsMessage2 extends ABackupQueryMessage implements ISecureBackupClientMessage {

	private static final long serialVersionUID = 8859447923911120281L;

	public GetChildrenFileVersionsMessage2() {
		super();
	}

	/**
	 * The payload is the same as in the deprecated version, and only the remote id differs.
	 */
	public GetChildrenFileVersionsMessage2(final BackupQueryData backupQueryData) {
		super(backupQueryData);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.messaging.message.IRemoteIdBasedMessage#getRemoteId()
	 */
	@Override
	public long getRemoteId() {
		// The serialVersionUID doubles as the remote id, so changing it breaks compatibility with
		// peers.
		return serialVersionUID;
	}
}
