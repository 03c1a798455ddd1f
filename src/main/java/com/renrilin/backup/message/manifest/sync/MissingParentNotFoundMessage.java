/*
 * Names one child file, by its FileId in slot 1, together with the sync timestamp; the getter
 * casts that slot back to FileId.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.io.path.FileId;

public final class MissingParentNotFoundMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 4539583775090045812L;
    private static int FILE_ID_INDEX = 1;

    public MissingParentNotFoundMessage() {
        super();
    }

    public MissingParentNotFoundMessage(long syncTimestamp, FileId childFileId) {
        super(new Object[] { new Long(syncTimestamp), childFileId });
    }

    public FileId getChildFileId() {
        return (FileId) super.get(FILE_ID_INDEX);
    }

    @Override
    public long getRemoteId() {
        // serialVersionUID also serves as the remote id, so changing the constant changes both.
        return serialVersionUID;
    }

}
