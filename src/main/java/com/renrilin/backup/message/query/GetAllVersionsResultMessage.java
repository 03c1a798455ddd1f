/*
 * Server reply that holds the query in slot 0 and the VersionSet, stored in its toBytes form, in
 * slot 1. getVersionSet rebuilds a VersionSet from that slot.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The result of a {@link GetAllVersionsMessage}
 */
public final class GetAllVersionsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {
	private static final long serialVersionUID = 4080015336878669562L;

	private static final int VERSION_SET_INDEX = 1;

	public GetAllVersionsResultMessage() {
		super();
	}

	public GetAllVersionsResultMessage(final BackupQueryData backupQueryData, final VersionSet versionSet) {
		// Stores versionSet.toBytes() rather than the object itself, so a null versionSet throws
		// NullPointerException here.
		super(backupQueryData, versionSet.toBytes());
	}

	public VersionSet getVersionSet() {
		// Each call constructs a new VersionSet from the slot 1 value, which must be an Object[]
		// or the cast fails.
		return new VersionSet((Object[]) super.get(VERSION_SET_INDEX));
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
