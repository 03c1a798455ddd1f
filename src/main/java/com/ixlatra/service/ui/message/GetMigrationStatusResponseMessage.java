/*
 * Reply holding the migration restore service's Status and a RestoreJob, both set by the
 * constructor and read through getters.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.migration.IMigrationRestoreService;
import com.renrilin.backup.restore.RestoreJob;

public class GetMigrationStatusResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = 8450571912442509365L;

    private IMigrationRestoreService.Status status;
    private RestoreJob restoreJob;

    public GetMigrationStatusResponseMessage() {
    }

    public GetMigrationStatusResponseMessage(IMigrationRestoreService.Status status, RestoreJob restoreJob) {
        this.status = status;
        this.restoreJob = restoreJob;
    }

    public IMigrationRestoreService.Status getStatus() {
        return status;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    @Override
    public void fromObject(Object o) {
        // Both references are taken from o unchanged, and this cast throws ClassCastException for
        // any other type.
        GetMigrationStatusResponseMessage msg = (GetMigrationStatusResponseMessage) o;
        this.status = msg.status;
        this.restoreJob = msg.restoreJob;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Builds fixed-format text from the two fields, and a null field prints as null through
        // StringBuilder.append.
        StringBuilder sb = new StringBuilder();
        sb.append("GetMigrationStatusResponseMessage").append("[");
        sb.append("status=").append(status);
        sb.append("restoreJob=").append(restoreJob);
        sb.append("]");
        return sb.toString();
    }
}
