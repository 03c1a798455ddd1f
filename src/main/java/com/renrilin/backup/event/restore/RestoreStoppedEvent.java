package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

/**
 * Implementation of an event fired when a Restore run has completed.
 */
public class RestoreStoppedEvent extends ABackupEntityEvent {

    /**
     * Kept constant so serialized instances of this event stay compatible across builds of the
     * class.
     */
    private static final long serialVersionUID = 1367328402042262912L;

    private final RestoreStats restoreStats;
    private final RestoreJob restoreJob;

    /**
     * The stats argument comes before the job here, so callers must keep that order when passing
     * them.
     */
    public RestoreStoppedEvent(BackupEntity source, RestoreStats restoreStats, RestoreJob job) {
        super(source);
        this.restoreStats = restoreStats;
        this.restoreJob = job;
    }

    /**
     * Get the stats for the completed Restore run.
     */
    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }
}
