/*
 * Wraps the restore job that has just stopped; the job is never replaced after construction.
 */
package com.ixlatra.service.event;

import com.renrilin.backup.restore.RestoreJob;

public class RestoreStoppedServiceEvent implements IServiceEvent {
    private final RestoreJob restoreJob;

    public RestoreStoppedServiceEvent(RestoreJob restoreJob) {
        this.restoreJob = restoreJob;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }
}
