package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * For the passed in path query, get all of the children file change sets. The "pathQuery" passed in will represent a
 * directory for which you will get all of the children of that directory.
 */
@Deprecated
public final class GetChildrenFileVersionsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {

	private static final long serialVersionUID = -7224184821902220730L;

	public GetChildrenFileVersionsMessage() {
		super();
	}

	/**
	 * Kept so older peers can still be answered, while new code sends
	 * GetChildrenFileVersionsMessage2.
	 */
	@Deprecated
	public GetChildrenFileVersionsMessage(final BackupQueryData backupQueryData) {
		super(backupQueryData);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.messaging.message.IRemoteIdBasedMessage#getRemoteId()
	 */
	@Override
	public long getRemoteId() {
		// This remote id must stay distinct from the one in GetChildrenFileVersionsMessage2,
		// because the two types are told apart only by it.
		return serialVersionUID;
	}
}
