package com.ixlatra.service.migration;

import com.renrilin.backup.restore.RestoreJob;

public interface IMigrationRestoreService {

    /**
     * Restoring and Importing are the busy states; the Failed states allow a new start.
     */
    public enum Status { Stopped, Restoring, Importing, Restore_Failed, Import_Failed };

    /**
     * Immutable snapshot of status and job, taken together under the service lock.
     */
    public static final class MigrationRestoreState {
        private final Status status;
        private final RestoreJob restoreJob;

        public MigrationRestoreState(Status status, RestoreJob restoreJob) {
            this.status = status;
            this.restoreJob = restoreJob;
        }

        public Status getStatus() {
            return status;
        }

        public RestoreJob getRestoreJob() {
            return restoreJob;
        }
    }

    /**
     * @return The current status and migration restore job
     */
    MigrationRestoreState getState();

    /**
     * Start a user migration restore & import.
     *
     * @return null if the restore was started successfully, otherwise the
     *         error
     */
    Enum startRestore(RestoreJob restoreJob);

    /**
     * Null error means the import succeeded.
     */
    void setCompleted(Enum error);

    /**
     * Stops the service.
     */
    void stop();

    /**
     *
     * @return True if the service is stopped, false otherwise
     */
    boolean isStopped();

}
