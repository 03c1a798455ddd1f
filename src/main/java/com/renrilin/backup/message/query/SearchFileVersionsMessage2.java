/*
 * Client request with the same layout as SearchFileVersionsMessage. Slot 0 holds the query, slot 1
 * a collection of FileIds and slot 2 a boxed done flag. It differs in type and remote id.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

import java.util.Collection;

/**
 * Searches for the file versions of the given file ids.
 */
public final class SearchFileVersionsMessage2 extends ABackupQueryMessage implements ISecureBackupClientMessage {

	private static final long serialVersionUID = 3635557427367688658L;
	private static final int FILE_IDS_INDEX = 1;
	private static final int DONE = 2;

	public SearchFileVersionsMessage2() {
		super();
	}

	public SearchFileVersionsMessage2(final BackupQueryData query, final Collection<FileId> fileIds, final boolean done) {
		// The array order here fixes the meaning of FILE_IDS_INDEX and DONE, so the two must
		// change together.
		super(new Object[] { query, fileIds, new Boolean(done) });
	}

	public Collection<FileId> getFileIds() {
		// Unchecked generic cast, so element types are only checked when elements are read.
		return (Collection<FileId>) super.get(FILE_IDS_INDEX);
	}

	public boolean isDone() {
		// Unboxing fails with NullPointerException when slot 2 is null.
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
