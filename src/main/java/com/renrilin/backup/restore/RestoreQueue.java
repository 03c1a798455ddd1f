package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.RestoreEnv;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionHistory;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Stopwatch;

import java.util.Collection;
import java.util.Iterator;

/**
 * Just the basic stuff to restore files.
 */
public abstract class RestoreQueue {

    /**
     * Shared by every instance; fine() and finer() read its levels, so they are static too.
     */
    private static final Logger log = LoggerFactory.getLogger(RestoreQueue.class);

    protected final BackupServer backupSource;
    private final RestoreEnv env;

    private volatile boolean queueRunning;
    private final RestoreWorker worker;
    private int numRestored;

    protected final RestoreJob restoreJob;
    private boolean resume;

    private RestoreHandler restoreHandler;

    public RestoreQueue(BackupServer backupSource, ManifestManager manifestManager, RestoreJob job) {

        // Save the parameters
        //
        this.backupSource = backupSource;
        // The env is handed this queue, so it exists before the worker starts and is closed in
        // stop().
        this.env = new RestoreEnv(backupSource, manifestManager, this);

        // Keep a handle on our restore job
        //
        this.restoreJob = job;

        // A job that recorded a last restored file id is a resume. restoreFile() then skips every
        // file up to and including that id.
        if (restoreJob.getLastRestoreFileId() != null) {
            resume = true;
        }

        // The worker is built here but not started; start() launches it once queueRunning is set.
        worker = new RestoreWorker();
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    protected RestoreHandler getCurrentHandler() {
        return restoreHandler;
    }

    // Describe subclass behavior (centrals, clients, etc)
    //
    protected abstract boolean isOk();

    /**
     * Basic filters. Not for handling unique customer issues.
     */
    protected boolean shouldSkipFile(IBackupFile backupFile) {
        return false;
    }

    public boolean isQueueRunning() {
        return queueRunning;
    }

    /**
     * Running twice only logs. The flag is set before restoreStarted() and the worker launch, so
     * checkRunning() passes once the worker runs.
     */
    public void start() {

        if (finer()) {
            logEnter("start", "queueRunning=" + queueRunning + ", isOk=" + this.isOk());
        }

        try {

            // Start the RestoreWorker thread if we haven't yet
            //
            if (!queueRunning) {

                log.info(msg("Starting restore queue."));
                queueRunning = true;
                restoreStarted(this.restoreJob);

                worker.start(true);

            } else {
                log.info(msg("RestoreQueue is already running."));
            }

        } catch (Exception e) {
            // An exception from restoreStarted() or the worker launch is only logged through
            // kill(); queueRunning stays true.
            kill("Exception starting restore queue...killing restore & closing session! ", e);
        }
    }

    /**
     * NOTE: DO NOT CALL restoreStopped() from this method, it will be called when RestoreWorker is done.
     */
    public void stop(final Boolean cancelled, long waitTime) {

        if (finer()) {
            logEnter("stop", "queueRunning=" + queueRunning + ", cancelled=" + cancelled);
        }

        // Set status
        //
        if (cancelled != null) {
            // A null cancelled leaves the job's canceled state as it is. The worker's own
            // stop(null, 0) relies on this.
            this.restoreJob.setCanceled(cancelled.booleanValue());
        }

        // Stop the restore queue event processor
        //
        if (queueRunning) {
            log.info(msg("Stopping restore queue. waitTime=" + waitTime + ", cancelled=" + cancelled));
            queueRunning = false;
        }

        // Runs even when the queue was already stopped, so a repeated stop still stops the worker
        // and closes the env.
        worker.stop();
        // A waitTime of zero or less does not wait. The env may then close while the worker is
        // still finishing a file.
        waitForStop(waitTime);

        // Now close the restore env
        //
        env.close();
    }

    /**
     * Polls every 50 ms until the worker stops or waitTime ms pass. With waitTime=200 there are at
     * most about four checks.
     */
    private void waitForStop(long waitTime) {
        if (waitTime > 0) {
            final long start = System.currentTimeMillis();
            long waited = 0;
            while (!worker.isStopped() && (waited = (System.currentTimeMillis() - start)) < waitTime) {
                ThreadUtils.delay(50);
            }
            if (finer()) {
                log.trace("...waited=" + waited);
            }
        }
    }

    protected void kill(String msg, Throwable e) {
        log.warn(msg(msg + ", " + e), e);
    }

    // //
    // RESTOREFILES
    // //

    private void restoreFiles() {

        // Reset on each run, so the count and the progress logs cover only this pass.
        this.numRestored = 0;
        log.info(msg("Restoring files."));

        final Stopwatch st = new Stopwatch();
        boolean completed = false, error = false;
        try {

            // This subtype of the job shares a common logic:
            //	Iterate over all the restore groups
            //	Next iterate over all the files in each group
            //

            SecureRestoreJob secureJob;
            if (this.restoreJob instanceof SecureRestoreJob) {
                secureJob = (SecureRestoreJob) this.restoreJob;
            } else {
                // A plain job is wrapped so that groups, selection and the all-versions and
                // deleted options are read through one type.
                secureJob = SecureRestoreJob.wrap(this.restoreJob);
            }

            // Need to iterate over all WORK TODO of groups
            //
            Iterator<SecureRestoreJob.SecureRestoreGroup> iter = secureJob.getSecureRestoreGroups().iterator();
            while (iter.hasNext()) {

                // Ensure that the queue is still running and ok
                //
                checkRunning();

                SecureRestoreJob.SecureRestoreGroup group = iter.next();

                // To aid in debugging
                //
                log.info(msg("Restoring restore group=" + group));
                group.setInProgress();

                Collection<FileId> parentFileIds = group.getTopLevelFileIds();

                if (finer()) {
                    log.trace(msg("parentFileIds=" + parentFileIds));
                }

                for (FileId fileId : parentFileIds) {

                    // If we have a FileVersion, then restore it
                    //
                    SecureFileVersion fileVersion = env.getManifest().getClosestFileVersion(fileId, group.getTimestamp());
                    // A top-level id with no version at the group timestamp is skipped along with
                    // its whole subtree.
                    if (fileVersion != null) {
                        restoreFiles(secureJob, group, fileVersion);
                    }
                }
            }

            // Only reached when every group ran. A stop leaves completed false without setting
            // error.
            completed = true;

        } catch (QueueNotRunning e) {
            // A stop or failed isOk() is a normal exit, not an error.
            log.info(msg("Caught QueueNotRunning " + e.getMessage()));
        } catch (Exception e) {
            error = true;
            kill("Exception restoring files...killing restore & closing session! ", e);
        } finally {
            try {
                // Called exactly once per run, even on stop or failure. Its own exception is
                // logged, so the timing line still runs.
                restoreStopped(completed, error);
            } catch (Exception e) {
                log.warn(msg("Exception calling restoreStopped. " + e), e);
            }

            log.info(msg("Done restoring files - time(ms)=" + st.stop() + ", completed=" + completed + (error ? ", ERROR" : "")));
        }
    }

    /**
     * Recursive: restores this version, then each child at the group timestamp. The tree is walked
     * depth first.
     */
    private void restoreFiles(SecureRestoreJob secureJob, SecureRestoreJob.SecureRestoreGroup group, SecureFileVersion fileVersion) throws QueueNotRunning, Exception {

        // Ensure that the queue is still running and ok
        //
        checkRunning();

        final FileId fileId = fileVersion.getFileId();

        // Skip the restores that aren't applicable
        //
        if (shouldSkipFile(fileVersion.getBackupFile())) {
            if (finer()) {
                log.trace("Ineligible file type for restore...skipping" + " - fileId=" + fileId + ", fileType=" + fileVersion.getBackupFile().getFileType());
            }
            return;
        }

        // Only restore the files selected by the user
        //
        if (group.isNotSelected(fileId)) {
            return;
        }

        // This file (or some parent folder) may have already been restored in a prior group (from the handler)
        //
        if (secureJob.isSelectedInAnotherGroup(fileId)) {
            return;
        }

        // When using secure restore, the file versions are historical, but the current version might actually be marked as deleted
        //	- if restoreing all versions, then do that
        //	- otherwise only try to restore the non-deleted versions
        //
        if (!fileVersion.isDirectory() && secureJob.isAllVersions()) {

            final Collection<Version> versions = env.getManifest().getVersions(fileId);
            // Empty or null version lists restore nothing for the file, but children are still
            // walked.
            if (versions != null && versions.size() > 0) {
                for (Version version : versions) {

                    // Make sure that we don't try to download deleted versions when restoring all versions
                    //
                    if (!version.isDeleted()) {
                        restoreFile(new SecureFileVersion(fileVersion.getBackupFile(), version));
                    } else {
                        log.trace("Skipping deleted version when restoring all versions for fileVersion=" + fileVersion);
                    }
                }
            }
        }

        // Not restoring historical versions, so we need to figure out if we really should download existing version
        //
        else {

            Version fileRev = fileVersion.getVersion();
            if (!fileRev.isDeleted()) {
                restoreFile(fileVersion);
            }
            // Here is when we have non-deleted files in our manifest (secure file versions)
            //	but we (the restore operation) needs to figure out if it must look for historical versions for non-deleted files
            //
            //	(if our restore job includes deleted files & we encounter a deleted file, then look backward in time
            //		until we find a non-delted version we can restore)
            //
            else if (secureJob.isIncludeDeleted()) {
                // The search starts at this version's timestamp. A missing history and no earlier
                // live version are both logged only.
                try {

                    // Attempt to traverse backward in time to find a closest version that is non-deleted
                    //
                    final VersionHistory vh = env.getManifest().getFileManifest().getVersionHistory(fileId);
                    final Version version = vh != null ? vh.getClosestNonDeletedVersion(fileVersion.getTimestamp()) : null;
                    if (version != null) {
                        // Only log this for debugging
                        //
                        log.trace("Restore: Restoring older non-deleted version=" + version);
                        restoreFile(new SecureFileVersion(fileVersion.getBackupFile(), version));
                    } else {
                        // If no version is found, log it for future review, but keep on restoring...
                        //
                        log.info("Restore: Unabled to find an older non-deleted version for fileVersion=" + fileVersion);
                    }
                } catch (FileManifest.FileManifestEntryRemovedException e) {
                    // Protect against bad FMF entries, no harm no foul - ignore this file & keep on moving
                    //
                    log.warn("Restore: Bad FMF entry was removed while restoring files, ignoring" + " - fileId=" + fileId);
                }
            } else if (log.isTraceEnabled()) {

                // If we are not restoring alll versions and we aren't restoring all deleted files,
                //	then we need to ignore the deleted file (in debug mode, for review)
                //
                log.trace("Skipping deleted version while restoring fileVersion=" + fileVersion);
            }
        }

        // Restore all children under this file id
        //
        final SecureFileVersionSet fsv = env.getManifest().getChildrenFileVersions(fileId, group.getTimestamp(), restoreJob.isIncludeDeleted());
        if (fsv != null) {
            for (SecureFileVersion child : fsv.getFileVersions()) {
                restoreFiles(secureJob, group, child);
            }
        }
    }

    /**
     * Restores one version through a new handler and reports it as done or failed. Versions
     * skipped while resuming are not counted or reported.
     */
    private void restoreFile(SecureFileVersion fileVersion) throws QueueNotRunning, Exception {

        final FileId fileId = fileVersion.getFileId();

        if (resume) {
            // The matching file itself is skipped too; restoring starts with the next version.
            if (fileId.equals(restoreJob.getLastRestoreFileId())) {
                resume = false;
                log.info(msg("Found resume point - " + fileVersion.getFileId()));
            }
            return;
        }

        final RestoreControl control = new RestoreControl();
        final RestoreHandler handler = new RestoreHandler(env, control, getRestoreJob(), fileVersion);

        // Kept so subclasses can reach the active handler through getCurrentHandler().
        this.restoreHandler = handler;
        notifyFileRestoreStarted(fileVersion);

        final RestoreResult result = processRestoreTodo(handler);

        // A null result is a failure and reaches notifyFileRestoreFailed with null.
        if (result != null && result.isOk()) {
            notifyFileRestoreDone(fileVersion);
        } else {
            notifyFileRestoreFailed(fileVersion, result);
        }

        // Counts every attempt, failed ones included. The info line comes at 1000, 2000 and so on.
        numRestored++;

        if ((numRestored % 1000) == 0) {
            log.info(msg("...restoring files - numRestored=" + numRestored));
        }
    }

    // //
    // MAPPINGS (implemented in subclasses)
    // //

    protected abstract void restoreStarted(RestoreJob restoreJob) throws Exception;

    protected abstract void restoreStopped(boolean completed, boolean error) throws Exception;

    protected abstract void notifyFileRestoreStarted(SecureFileVersion fileVersion) throws Exception;

    public abstract void trackRestoreData(BackupData restoreData);

    protected abstract void notifyFileRestoreDone(SecureFileVersion fileVersion) throws Exception;

    protected abstract void notifyFileRestoreFailed(SecureFileVersion fileVersion, RestoreResult restoreResult) throws Exception;

    /**
     * Returns the result of the restore, or null for error case.
     */
    protected abstract RestoreResult processRestoreTodo(RestoreHandler handler) throws Exception;

    // //
    // RESTOREWORKER
    // //

    private class RestoreWorker extends AWorker {
        public RestoreWorker() {
            super("RstWrk-" + backupSource.getIdPair());
        }

        @Override
        protected void doWork() throws Exception {
            restoreFiles();
            // Stopping after the walk sets queueRunning false and closes the env. A null cancelled
            // keeps the job state, and a zero wait fits because this is the worker's own thread.
            RestoreQueue.this.stop(null, 0);
        }

        @Override
        protected boolean handleException(Throwable e) {
            kill("Caught unexpected exception restoring files...killing restore & closing session!", e);
            // Returning false reports that the exception was not handled.
            return false;
        }
    }

    // //
    // CONTROL
    // //

    protected class RestoreControl implements Control {

        @Override
        public void check() throws ControlException {
            // Lets the handler abort mid-transfer with QueueNotRunning when the queue is stopped
            // or not ok.
            checkRunning();
        }
    }

    // //
    // UTILS
    // //

    protected String msg(String msg) {
        return msg + "; " + this;
    }

    protected static boolean fine() {
        return log.isDebugEnabled();
    }

    protected static boolean finer() {
        return log.isTraceEnabled();
    }

    private void logEnter(String method, Object obj) {
        log.trace("RestoreQueue", method, backupSource.getIdPair() + ": " + obj);
    }

    /**
     * A stop takes precedence over isOk() in the message; either one ends the restore.
     */
    private void checkRunning() throws QueueNotRunning {
        if (!queueRunning) {
            throw new QueueNotRunning("NOT RUNNING");
        } else if (!isOk()) {
            throw new QueueNotRunning("NOT OK");
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(backupSource.getIdPair());
        buffer.append(", queueRunning=").append(Bool.toChar(queueRunning));
        buffer.append(", numRestored=").append(numRestored);
        buffer.append(", ").append(restoreJob);
        return buffer.toString();
    }
}
