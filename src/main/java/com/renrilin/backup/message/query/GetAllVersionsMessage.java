/*
 * Client request that carries a single BackupQueryData in slot 0 of the inherited object array and
 * adds no fields of its own.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Get all versions of a file specified in a manifest.
 */
public final class GetAllVersionsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {

	private static final long serialVersionUID = 5379657124491865840L;

	public GetAllVersionsMessage() {
		super();
	}

	public GetAllVersionsMessage(final BackupQueryData backupQueryData) {
		super(backupQueryData);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renrilin.messaging.message.IRemoteIdBasedMessage#getRemoteId()
	 */
	@Override
	public long getRemoteId() {
		// The serialVersionUID doubles as the remote id, so changing that constant also changes
		// the id under which this message type is known remotely.
		return serialVersionUID;
	}
}
