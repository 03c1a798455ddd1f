/*
 * Event for a restore that has stopped; it adds the final RestoreStats and the RestoreJob to the
 * source, target and backup-target data held by BackupMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

public class RestoreStoppedMessage extends BackupMessage implements IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 8277753855420576398L;

    private RestoreStats restoreStats;
    private RestoreJob job;

    public RestoreStoppedMessage() {
    }

    public RestoreStoppedMessage(long sourceId, long targetId, RestoreStats restoreStats, RestoreJob job) {
        // The backup-target flag is read from restoreStats, so a null restoreStats throws a
        // NullPointerException here before any field is set.
        super(sourceId, targetId, restoreStats.isBackupTarget());
        this.restoreStats = restoreStats;
        this.job = job;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    public RestoreJob getRestoreJob() {
        return job;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        RestoreStoppedMessage msg = (RestoreStoppedMessage) o;
        // super.fromObject copies the base fields first; the job and the stats are then taken by
        // reference.
        this.job = msg.job;
        this.restoreStats = msg.restoreStats;
    }
}
