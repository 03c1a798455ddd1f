package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

/**
 * Answer to a MigrationRestoreRequestMessage with the restore job that was queued.
 */
public class MigrationRestoreResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4974357366452718227L;

    private RestoreJob restoreJob;

    public MigrationRestoreResponseMessage() {
    }

    public MigrationRestoreResponseMessage(RestoreJob restoreJob) {
        this.restoreJob = restoreJob;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.restoreJob = ((MigrationRestoreResponseMessage) o).restoreJob;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
