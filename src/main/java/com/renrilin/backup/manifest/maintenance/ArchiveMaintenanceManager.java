package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Manages the maintenance queues for archives.
 */
public abstract class ArchiveMaintenanceManager {

    static final Logger            log = LoggerFactory.getLogger(ArchiveMaintenanceManager.class);

    /**
     * These fields are set only by _init. start and stop need both queues to be non-null, so init
     * must run first.
     */
    private TargetBackupManager     backupManager;
    private IArchiveMaintenanceQueue systemQueue;
    private IArchiveMaintenanceQueue userQueue;

    public abstract void init(TargetBackupManager backupManager);

    protected final void _init(TargetBackupManager backupManager, IArchiveMaintenanceQueue systemQueue,
                               IArchiveMaintenanceQueue userQueue) {
        this.backupManager = backupManager;
        this.systemQueue = systemQueue;
        this.userQueue = userQueue;
    }

    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    public IArchiveMaintenanceQueue getSystemQueue() {
        return systemQueue;
    }

    public IArchiveMaintenanceQueue getUserQueue() {
        return userQueue;
    }

    public void start() {
        // The system queue is started before the user queue, and both are started with false.
        systemQueue.start(false);
        userQueue.start(false);
    }

    public void stop() {
        systemQueue.stop();
        userQueue.stop();
    }

    public void addUserRequestedMaintJob(long sourceGuid, long targetGuid, boolean required) {
        // User requests always go to the user queue with priority set.
        addMaintJob(sourceGuid, targetGuid, true, true, required, null); // only user/priority==true
    }

    /**
     * Add job for running pending archive maintenance. Requested or required jobs go to the user queue,
     * all others to the system queue.
     * 
     * @param requested was the job requested by the user?
     * @param priority is the job a priority job?
     * @param required is the job required?
     */
    public void addMaintJob(long sourceGuid, long targetGuid, boolean requested, boolean priority, boolean required, DataKeyInfo dataKeyInfo) {
        // if a user job is queued, don't add a pending job to system
        if (!userQueue.containsJob(sourceGuid, targetGuid)) {
            if (requested || required) {
                // cancel any pending system jobs
                systemQueue.removePendingJob(sourceGuid, targetGuid);
                // If a system job is running, the user job is not queued at all, and the pending
                // system job has already been removed above.
                if (!systemQueue.isRunningJob(sourceGuid, targetGuid)) {
                    // don't queue up a user job while a system job is running
                    userQueue.addJob(sourceGuid, targetGuid, priority, required, dataKeyInfo);
                }
            }
            else {
                // System jobs are never queued as required.
                systemQueue.addJob(sourceGuid, targetGuid, priority, false, dataKeyInfo);
            }
        }
    }

    public void interruptMaintJob(long sourceGuid, long targetGuid) {
        systemQueue.interruptJob(sourceGuid, targetGuid);
        userQueue.interruptJob(sourceGuid, targetGuid);
    }

    public boolean cancelMaintJob(long sourceGuid, long targetGuid) {
        boolean didCancel = false;
        // Because of short-circuit evaluation, the user queue is only asked to cancel when the
        // system queue reports no cancel.
        didCancel = didCancel || systemQueue.cancelJob(sourceGuid, targetGuid);
        didCancel = didCancel || userQueue.cancelJob(sourceGuid, targetGuid);
        return didCancel;
    }

    /**
     * @return true if the job was removed
     */
    public boolean removePendingMaintJob(long sourceGuid, long targetGuid) {
        boolean didCancel = false;
        // Short-circuit evaluation applies here too: the user queue is only tried when nothing was
        // removed from the system queue.
        didCancel = didCancel || systemQueue.removePendingJob(sourceGuid, targetGuid);
        didCancel = didCancel || userQueue.removePendingJob(sourceGuid, targetGuid);
        return didCancel;
    }

    public void log() {
        log.info("ArchiveMaintenanceManager.systemQueue: ---- ");
        systemQueue.log();
        log.info("ArchiveMaintenanceManager.userQueue: ---- ");
        userQueue.log();
    }
}
