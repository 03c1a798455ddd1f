/*
 * Client request that sends a batch of FileIds to look up. Slot 0 is the query, slot 1 the id
 * collection and slot 2 a boxed done flag, and each getter reads its slot by index.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

import java.util.Collection;

/**
 * Searches for the file versions of the given file ids.
 */
@Deprecated
public final class SearchFileVersionsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {

	private static final long serialVersionUID = -3102801647393452201L;
	private static final int FILE_IDS_INDEX = 1;
	/**
	 * Slot of the done flag, the third entry of the constructor's array.
	 */
	private static final int DONE = 2;

	public SearchFileVersionsMessage() {
		super();
	}

	@Deprecated
	public SearchFileVersionsMessage(final BackupQueryData query, final Collection<FileId> fileIds, final boolean done) {
		// The flag is boxed with new Boolean so it can sit in the object array beside the query
		// and the ids.
		super(new Object[] { query, fileIds, new Boolean(done) });
	}

	public Collection<FileId> getFileIds() {
		// Unchecked cast: the element type is not verified here, so an element of the wrong type
		// only fails when it is used.
		return (Collection<FileId>) super.get(FILE_IDS_INDEX);
	}

	public boolean isDone() {
		// Unboxing throws NullPointerException if slot 2 is null, as it may be for a message built
		// with the no-arg constructor.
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
