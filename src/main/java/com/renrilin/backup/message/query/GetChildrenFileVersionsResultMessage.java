/*
 * Server reply to a children-versions query. Slot 0 holds the query, slot 1 the serialized
 * SecureFileVersionSet and slot 2 a boxed done flag. The getters rebuild the set and unbox the
 * flag from those slots.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The result of a {@link GetChildrenFileVersionsMessage}
 */
public final class GetChildrenFileVersionsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {

	private static final long serialVersionUID = 7341327593800708183L;

	/**
	 * Slot indexes follow the order of the array built in the four-argument constructor and must
	 * match it.
	 */
	private static final int FILE_SET_INDEX = 1;
	private static final int DONE_INDEX = 2;

	public GetChildrenFileVersionsResultMessage() {
		super();
	}

	public GetChildrenFileVersionsResultMessage(final BackupQueryData query, final SecureFileVersionSet fileVersionSet, final boolean done, final boolean includeEncPathTypeStruct) {
		// includeEncPathTypeStruct only steers how toBytes serializes the set, and done is boxed
		// so it fits the object array.
		super(new Object[] { query, fileVersionSet.toBytes(includeEncPathTypeStruct), new Boolean(done) });
	}

	public SecureFileVersionSet getFileVersionSet() {
		return new SecureFileVersionSet((Object[]) super.get(FILE_SET_INDEX));
	}

	public boolean isDone() {
		Boolean isDone = ((Boolean) get(DONE_INDEX));
		// If slot 2 holds null, this assert fails when assertions are enabled. Otherwise the
		// unboxing on return throws NullPointerException.
		assert isDone != null;
		return isDone;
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
