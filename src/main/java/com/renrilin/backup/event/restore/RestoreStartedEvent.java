/*
 * Event that pairs the source entity, passed to ABackupEntityEvent, with the RestoreJob given at
 * construction, which getRestoreJob returns unchanged.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;

public class RestoreStartedEvent extends ABackupEntityEvent {

    static final long serialVersionUID = 4205457164379105777L;

    private final RestoreJob job;

    public RestoreStartedEvent(BackupEntity source, RestoreJob job) {
        super(source);
        this.job = job;

    }

    public RestoreJob getRestoreJob() {
        return job;
    }

}
