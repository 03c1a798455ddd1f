/*
 * Wraps the restore job that has just started; the job is never replaced after construction.
 */
package com.ixlatra.service.event;

import com.renrilin.backup.restore.RestoreJob;

public class RestoreStartedServiceEvent implements IServiceEvent {
    private final RestoreJob restoreJob;

    public RestoreStartedServiceEvent(RestoreJob restoreJob) {
        this.restoreJob = restoreJob;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }
}
