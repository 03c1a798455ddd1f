/*
 * Request message reporting a restore's state: a completion flag plus the restore job it concerns.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.backup.restore.RestoreJob;

public class CPCRestoreStatusMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -5275117692691721171L;

    private boolean completed;
    private RestoreJob restoreJob;

    /**
     * Leaves completed false and restoreJob null until fromObject fills them.
     */
    public CPCRestoreStatusMessage() {
    }

    public CPCRestoreStatusMessage(boolean completed, RestoreJob restoreJob) {
        super();
        this.completed = completed;
        this.restoreJob = restoreJob;
    }

    /**
     * @return the completed
     */
    public boolean isCompleted() {
        return this.completed;
    }

    public RestoreJob getRestoreJob() {
        return this.restoreJob;
    }

    @Override
    public void fromObject(Object o) {
        // A source of any other type throws ClassCastException. The job reference is shared with
        // the source, not copied.
        CPCRestoreStatusMessage msg = (CPCRestoreStatusMessage) o;
        this.completed = msg.completed;
        this.restoreJob = msg.restoreJob;
    }

    @Override
    public long getRemoteId() {
        return CPCRestoreStatusMessage.serialVersionUID;
    }

}
