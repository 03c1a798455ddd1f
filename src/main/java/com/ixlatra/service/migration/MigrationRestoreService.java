/*
 * Tracks a single user-migration restore through its stages. startRestore moves the service to
 * Restoring and asks the UI to create the restore job. modelChanged watches the restore queue and
 * moves to Importing once the job completes cleanly, starting the profile import. setCompleted
 * then either records an import failure or resets to Stopped and replaces the device with the
 * restore source. All status and job changes happen under statusMonitor. stop is one-way: after it
 * runs, every entry point refuses to act.
 */
package com.ixlatra.service.migration;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class MigrationRestoreService implements IMigrationRestoreService, IModelObserver {
    private static final Logger log = LoggerFactory.getLogger(MigrationRestoreService.class);

    private final CPService app;
    /**
     * Null whenever status is Stopped; otherwise it is the job the current status refers to.
     */
    private RestoreJob migrationRestoreJob;

    private Status status = Status.Stopped;
    /**
     * Guards status and migrationRestoreJob together, so readers never see a status paired with a
     * different job.
     */
    private final Object statusMonitor = new Object();
    /**
     * Volatile so isStopped can be read without the monitor. It only ever changes from false to
     * true.
     */
    private volatile boolean stopped;

    public MigrationRestoreService(CPService app) {
        this.app = app;
        // Registers for restore-queue changes at construction; those notifications drive the
        // Restoring to Importing transition in modelChanged.
        this.app.getModel().getRestoreQueue().addObserver(this);
    }

    @Override
    public MigrationRestoreState getState() {
        MigrationRestoreState state;
        synchronized(statusMonitor) {
            // Builds a snapshot under the lock, so the returned status and job belong together
            // even if the state changes right afterwards.
            state = new MigrationRestoreState(status, migrationRestoreJob);
        }
        return state;
    }

    @Override
    public Enum startRestore(RestoreJob restoreJob) {
        synchronized(statusMonitor) {
            // A stopped service can never be restarted, so this rejects the request with a generic
            // restore failure.
            if (isStopped()) {
                log.error("Unable to start restore job: service is stopped, restoreJob={}", restoreJob);
                return CPErrors.Migration.RESTORE_FAILED;
            }
            // Only an active restore or import blocks a new request. Stopped, Restore_Failed and
            // Import_Failed all allow a fresh start.
            if (status == Status.Restoring ||
                status == Status.Importing) {
                log.warn("Cannot start migration restore job: already in progress, status={}, job={}", status, restoreJob);
                CPErrors.Migration error = (status == Status.Restoring) ? CPErrors.Migration.RESTORE_IN_PROGRESS : CPErrors.Migration.IMPORT_IN_PROGRESS;
                return error;
            }

            // The state is switched to Restoring before the job is created, so a queue change
            // handled afterwards already finds this job to look up.
            setState(Status.Restoring, restoreJob);

            MigrationUtils.initMigrationRestoreDirectory();

            Enum error = app.getUI().createRestoreJob(restoreJob);
            if (error != null) {
                log.error("Failed to create restore job, job={}, error={}", restoreJob, error);
                // migrationRestoreJob here is the job just set above. It is kept for reporting
                // while the status records the failure.
                setState(Status.Restore_Failed, migrationRestoreJob);
                return CPErrors.Migration.RESTORE_FAILED;
            }

            return null;
        }
    }

    /**
     * Sets the service state back to the initial state: Status=Stopped, no restore job.
     */
    private void resetState() {
        synchronized(statusMonitor) {
            this.status = Status.Stopped;
            this.migrationRestoreJob = null;
        }
    }

    private void setState(Status status, RestoreJob restoreJob) {
        synchronized(statusMonitor) {
            log.trace("Transitioning state from {} to {}, restoreJob={}", this.status, status, restoreJob);
            this.status = status;
            this.migrationRestoreJob = restoreJob;
        }
    }

    @Override
    public void modelChanged(Model model) {
        // Read outside the lock because stopped is volatile. A stopped service ignores every queue
        // change.
        if (isStopped()) {
            log.trace("Service is stopped.  Ignoring RestoreJobQueue change event");
            return;
        }
        if (!(model instanceof RestoreJobQueue)) {
            // We're only interested in restore job changes
            return;
        }

        log.trace("RestoreJobQueue changed");
        synchronized(statusMonitor) {
            RestoreJobQueue restoreJobQueue = (RestoreJobQueue) model;
            // Queue changes are relevant only during Restoring. Once importing or failed, the
            // job's queue state no longer drives the status.
            if (status != Status.Restoring) {
                log.trace("Service is not in a Restoring state.  Ignoring RestoreJobQueue change event", this.status, this.migrationRestoreJob);
                return;
            }

            // A job no longer in the queue is treated like a cancellation.
            RestoreJob restoreJob = restoreJobQueue.get(this.migrationRestoreJob.getRestoreId());
            // Looked up by restore id rather than by reference, so the queue's current copy of the
            // job is the one checked.
            if (restoreJob == null) {
                log.warn("Migration restore job is no longer in the queue, restoreJob={}", this.migrationRestoreJob);
                resetState();
                return;
            }

            if (restoreJob.isCompleted()) {
                int problemCount = restoreJob.getProblemCount();
                int failedChecksumCount = restoreJob.getFailedChecksumCount();

                // Any problem or checksum failure counts as a failed restore. For example, 0
                // problems and 1 failed checksum still gives Restore_Failed.
                if (problemCount > 0 || failedChecksumCount > 0) {
                    log.debug("Migration restore job failed, restoreJob={}", restoreJob);
                    setState(Status.Restore_Failed, restoreJob);
                } else {
                    log.debug("Migration restore job completed, restoreJob={}", restoreJob);
                    setState(Status.Importing, restoreJob);

                    log.trace("Restore job completed.  Starting user profile import job.");
                    // Status is set to Importing before the import starts, so setCompleted, which
                    // accepts only Importing, can take the result.
                    boolean started = app.getMigrationService().restore();
                    if (!started) {
                        log.warn("Unable to restore migration job: failed to run, restoreJob={}", restoreJob);
                        setState(Status.Import_Failed, restoreJob);
                        app.getUI().sendMigrationImportStopped(CPErrors.Migration.IMPORT_FAILED);
                    }
                }
            } else if (restoreJob.isCanceled()) {
                log.warn("Migration restore job was cancelled, restoreJob={}", restoreJob);
                resetState();
            }
        }
    }

    @Override
    public void setCompleted(Enum error) {
        // Captured inside the lock and used after it is released, so the device replacement and UI
        // call run without holding statusMonitor.
        Long newGuid = null;

        synchronized(statusMonitor) {
            if (isStopped()) {
                log.trace("Did not set state to completed: service is stopped");
                return;
            }

            // Calls outside the Importing stage are ignored, including repeated calls after a
            // reset.
            if (status != Status.Importing) {
                log.trace("Did not set state to completed: service should only be marked as completed when import has stopped");
                // This method should only be called after the import has stopped.
                return;
            }

            if (error != null) {
                log.warn("Migration import failed, error={}", error);
                // On failure the job is kept and the status becomes Import_Failed, which still
                // allows a later startRestore.
                setState(Status.Import_Failed, migrationRestoreJob);
            } else {
                log.trace("Migration restore & import completed, resetting state");
                // The restore job's source id becomes the device to adopt. It must be read before
                // resetState clears migrationRestoreJob.
                newGuid = migrationRestoreJob.getSourceId();
                resetState();
            }
        }

        // after a successful import, replace the device with the restore source
        // unless a device replacement is already in progress
        if (newGuid != null) {
            // The device is not replaced while another replacement is already in progress.
            boolean adoptionInProgress = app.getModel().getReplaceDeviceModel().isInProgress();
            if (!adoptionInProgress) {
                Enum replaceDeviceError = app.getUI().replaceDevice(newGuid);
                if (replaceDeviceError != null) {
                    log.error("Unable to replace device, error={}", replaceDeviceError);
                }
            }
        }
    }

    @Override
    public void stop() {
        // A second call returns early, so only the first call removes a job and logs.
        if (isStopped()) {
            return;
        }

        synchronized(statusMonitor) {
            log.info("Stopping service...");

            // Only an active restore has a queue entry to remove. During Importing or after a
            // failure the job is not removed.
            if (this.status == Status.Restoring) {
                log.info("Service was requested to stop.  Removing restoreJob={}", this.migrationRestoreJob);
                app.getModel().getRestoreQueue().remove(this.migrationRestoreJob.getRestoreId());
            }

            setState(Status.Stopped, null);
            // Set last, under the monitor, after the state has been cleared to Stopped.
            stopped = true;
        }
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }
}
