/*
 * Reply-typed message holding a single SecureBackupFile in slot 1 after the sync timestamp, and
 * marked with IBackupServerSyncMessage.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.SecureBackupFile;

public final class MissingParentNotFoundResponseMessage extends ABackupSyncMessage implements IBackupServerSyncMessage {

	private static final long serialVersionUID = -7837476186051159227L;
    private static int FILE_INDEX = 1;
    
    public MissingParentNotFoundResponseMessage() {
        super();
    }

    public MissingParentNotFoundResponseMessage(long syncTimestamp, SecureBackupFile backupFile) {
        super(new Object[]{new Long(syncTimestamp), backupFile });
    }
    
    public SecureBackupFile getSecureBackupFile() {
        // Casts slot 1 back to SecureBackupFile; if the constructor was given a null file, this
        // returns null.
        return (SecureBackupFile) super.get(FILE_INDEX);
    }
    
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
    
}
