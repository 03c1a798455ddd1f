/*
 * Asks for a scan of one backup file. Its source is the file itself rather than a backup entity,
 * and getBackupFile casts that source back to a BackupFile.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.event.ABackupEvent;
import com.renrilin.backup.manifest.BackupFile;
import com.google.common.base.Preconditions;

public class DetectionShouldScanEvent extends ABackupEvent {

    private static final long serialVersionUID = -7835007149138674806L;

    public DetectionShouldScanEvent(final BackupFile source) {
        super(source);
        // Rejects a null file with IllegalArgumentException; the check comes after super because
        // super must be the first statement.
        Preconditions.checkArgument(source != null, "backupFile is null");
    }

    public BackupFile getBackupFile() {
        return (BackupFile) getSource();
    }

    @Override
    public String toString() {
        return "DetectionShouldScanEvent [backupFile=" + getBackupFile() + "]";
    }
}
