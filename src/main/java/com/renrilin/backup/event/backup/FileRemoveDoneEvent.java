/*
 * Signals that removing a file from a backup entity has finished, carrying the removed file so
 * listeners can see which one was removed.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.IBackupFile;

/**
 * File remove is done.
 */
public class FileRemoveDoneEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1108786179961934085L;
    private final IBackupFile backupFile;

    public FileRemoveDoneEvent(final BackupEntity source, final IBackupFile backupFile) {
        super(source);
        this.backupFile = backupFile;
    }

    public IBackupFile getBackupFile() {
        return backupFile;
    }

}
