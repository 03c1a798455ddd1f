/*
 * Server reply pairing the query in slot 0 with a FileContents object in slot 1. Unlike the
 * version-set replies, it stores the object itself rather than a byte form.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * The result of a {@link GetFileContentsMessage}
 */
public final class GetFileContentsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {

	private static final long serialVersionUID = 8796875530240546593L;

	private static final int FILE_CONTENTS_INDEX = 1;

	public GetFileContentsResultMessage() {
		super();
	}

	public GetFileContentsResultMessage(final BackupQueryData backupQueryData, final FileContents fileContents) {
		// fileContents is placed in the array as given, with no conversion to bytes.
		super(backupQueryData, fileContents);
	}

	public FileContents getFileContents() {
		// Casts slot 1 back to FileContents, so a null passed to the constructor comes back as
		// null.
		return (FileContents) super.get(FILE_CONTENTS_INDEX);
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
