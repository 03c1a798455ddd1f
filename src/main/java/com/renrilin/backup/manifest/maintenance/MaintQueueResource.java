package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.util.Date;

/**
 * Handles callbacks from maintenance queue manager.
 */
public class MaintQueueResource implements IMaintQueueResource {

    private static final Logger log = LoggerFactory.getLogger(MaintQueueResource.class);

    private final TargetBackupManager backupManager;

    /**
     * Wraps the backup manager so the maintenance queue can reach servers, config and archive
     * properties through one object.
     */
    public MaintQueueResource(TargetBackupManager backupManager) {
        this.backupManager = backupManager;
    }

    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    public int getNumberOfJobWorkers() {
        return backupManager.getConfig().numMaintenanceWorkers.getValue();
    }

    public BackupServer getBackupServer(long sourceGuid, long targetGuid) {
        return backupManager.getBackupServer(sourceGuid, targetGuid);
    }

    /**
     * Sets or clears a user request for maintenance and keeps the reduce state, required flag and
     * should-run timestamp in step. Does nothing and returns true unless userQueue is set or the
     * server is found. Returns false only when a cancel arrives during a reduce, so the caller
     * knows the flag was left unchanged.
     */
    public boolean setUserRequested(boolean userQueue, long sourceGuid, long targetGuid, final boolean userRequested, boolean priority, boolean required) {
        boolean ok = true;
        if (userQueue) {
            try {

                BackupServer source = getBackupServer(sourceGuid, targetGuid);

                if (source != null) {

                    // check flags
                    BackupServerProperties props = source.getManifestMgr().getServerProperties();
                    final boolean previous = props.isUserRequested();

                    if (userRequested) {
                        // A repeat request with neither priority nor required keeps the existing
                        // timestamp, so it does not push a job to the front again.
                        if (!previous || priority || required) {
                            // clear last should run check timestamp so a job runs
                            // the next time the server checks for work
                            log.info("User requested maintenance.  Clearing last should run check timestamp. " + source);
                            // A zero timestamp makes the next should-run check treat the server as
                            // due at once.
                            source.setLastShouldRunMaintenanceTimestamp(0);
                        }

                        // A reduce already running keeps its state; setting QUEUED here would
                        // overwrite it.
                        if (!props.isReducing()) {
                            // set to queued state if not already reducing
                            log.info("User requested maintenance job.  Setting reduce state to QUEUED. " + source);
                            props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
                        }

                        if (required && !props.isMaintenanceRequired()) {
                            // set maintenance required flag
                            props.setMaintenanceRequired(true);
                        }
                    } else { // !userRequested

                        // Only a QUEUED state is turned OFF; a state that is already reducing is
                        // handled below and left alone.
                        if (props.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED) {
                            /*
                             * setting to OFF even tho it was previously queued
                             */
                            log.info("User requested maintenance job was CANCELLED.  Setting QUEUED reduce state to OFF. "
                                    + source);
                            props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
                        }

                        if (props.isReducing()) {
                            // in the middle of a reduce, delay the run
                            log.info("User requested maintenance job was CANCELLED but in the middle of reduce, delaying run... reduceState="
                                    + props.getReduceState() + ", " + source);
                            // Stamping now postpones the next should-run check, so the running
                            // reduce is not restarted right after it ends.
                            source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
                            // the user requested flag is left unchanged
                            ok = false;

                        } else if (props.isMaintenanceRequired()) {

                            // not reducing but maintenance is pending; clear the
                            // required flag and mark the backup as ready again
                            props.setMaintenanceRequired(false).store();
                            // Only after the required flag is cleared is the maintenance not-ready
                            // code lifted, so backups can resume.
                            source.backupReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
                        }
                    }
                    if (ok) {
                        // only set flag if ok
                        props.setUserRequested(userRequested).store();
                    }

                    // always update archive maintenance stats, even if not ok
                    ArchiveMaintenanceStats mstats = new ArchiveMaintenanceStats(source.getSourceId(), source.getTargetId());
                    // Stats are rebuilt from the stored reduce state so they match whatever branch
                    // was taken above.
                    mstats.setReduceState(props.getReduceState());
                    source.setArchiveMaintenanceStats(mstats);

                }
            } catch (IOException e) {
                // IO failures are logged and not rethrown; ok may still be true even though
                // properties were not stored.
                DebugException d = new DebugException("Exception setting user requested flag or QUEUED! " + e +
                        ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + ", userRequested=" + userRequested, e);
                log.warn(d.getMessage(), d);
            }
        }
        return ok;
    }

    /**
     * Called when job has completed.
     */
    public void completedMaintenanceJob(BackupServer entity) {
        log.trace("Completed maint job - " + entity);
    }

    /**
     * Called when job has been skipped.
     */
    public void skippedMaintenanceJob(BackupServer entity, long lastMaintenanceTimestamp) {
        log.info("Skipped maint job - lastMaintenanceTimestamp=" + new Date(lastMaintenanceTimestamp) + ", " + entity);
    }

    /**
     * Called when job has been rejected. Resets the last maintenance timestamp to now plus the maintenance interval.
     */
    public long rejectedMaintenanceJob(BackupServer entity) {
        // Pushes both the maintenance and verify-blocks timestamps one interval ahead, so a
        // rejected job is not offered again at once. Example: now 1,000,000 ms with a 3,600,000 ms
        // interval gives 4,600,000. On IO failure it returns the current time instead.
        try {
            long maintInterval = backupManager.getConfig().maintenanceInterval.getValue();
            long maintTimestamp = System.currentTimeMillis() + maintInterval;

            BackupArchiveProperties props =
                entity.getManifestMgr().getProperties();
            log.info("Rejected maint job.  Setting maintTimestamp=" + maintTimestamp + " (" + new Date(maintTimestamp)
                    + "); " + entity);
            props.setLastMaintenanceTimestamp(maintTimestamp);
            props.setLastVerifyBlocksTimestamp(maintTimestamp);
            return maintTimestamp;
        } catch (IOException e) {
            DebugException d = new DebugException("Exception in rejectedMaintenanceJob! " + e + ", " + entity, e);
            log.warn(d.getMessage(), d);
            return System.currentTimeMillis();
        }
    }

    /**
     * Runs the job and returns the job's result.
     */
    public boolean runJob(ArchiveMaintenanceJob amj) {
        boolean completed = amj.runJob();

        return completed;
    }

}
