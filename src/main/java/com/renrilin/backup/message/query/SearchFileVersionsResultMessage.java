/*
 * Server reply to a file-version search. Slot 0 holds the query, slot 1 the SecureFileVersionSet
 * in serialized form and slot 2 a boxed done flag. getFileVersionSet builds a new set from slot 1
 * on each call.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The result of a {@link SearchFileVersionsMessage}
 */
public final class SearchFileVersionsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {

	private static final long serialVersionUID = 1503919696780853235L;

	private static final int FILE_SET_INDEX = 1;
	private static final int DONE = 2;

	public SearchFileVersionsResultMessage() {
		super();
	}

	public SearchFileVersionsResultMessage(final BackupQueryData query, final SecureFileVersionSet fileVersionSet, final boolean done, final boolean includeEncPathTypeStruct) {
		// includeEncPathTypeStruct is passed to toBytes and decides which form of the set is
		// stored. A null fileVersionSet throws NullPointerException.
		super(new Object[] { query, fileVersionSet.toBytes(includeEncPathTypeStruct), new Boolean(done) });
	}

	public SecureFileVersionSet getFileVersionSet() {
		// Slot 1 must hold an Object[], since that array is what the SecureFileVersionSet
		// constructor receives.
		return new SecureFileVersionSet((Object[]) super.get(FILE_SET_INDEX));
	}

	public boolean isDone() {
		// Unboxing throws NullPointerException if slot 2 is null.
		return (Boolean) super.get(DONE);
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
