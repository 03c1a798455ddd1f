/*
 * Carries one backup file as the subject of a scan request; the constructor rejects null with an
 * IllegalArgumentException, so getBackupFile never returns null.
 */
package com.ixlatra.service.event;

import com.renrilin.backup.manifest.BackupFile;
import com.google.common.base.Preconditions;

public class DetectionShouldScanServiceEvent implements IServiceEvent {

    private final BackupFile backupFile;

    public DetectionShouldScanServiceEvent(BackupFile backupFile) {
        Preconditions.checkArgument(backupFile != null, "backupFile is null");
        this.backupFile = backupFile;
    }

    public BackupFile getBackupFile() {
        return backupFile;
    }

    @Override
    public String toString() {
        return "DetectionShouldScanEvent [backupFile=" + this.backupFile + "]";
    }
}
