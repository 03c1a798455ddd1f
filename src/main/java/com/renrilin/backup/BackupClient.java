package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.handler.RestoreEnv;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BackupFilePathData;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.ClientManifestManager;
import com.renrilin.backup.manifest.ClientSyncHandler;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupClientMessageReceiver;
import com.renrilin.backup.message.BackupReadyCheckMessage;
import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.DataKeyChangedMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.manifest.sync.IBackupServerSyncMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage2;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage2;
import com.renrilin.backup.message.restore.RestoreHardlinkedMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreReceiveControl;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps track of another backup client
 */
public class BackupClient extends BackupEntity<BackupClientStats, ClientManifestManager, ClientSyncHandler> {

    private static final Logger log                           = LoggerFactory.getLogger(BackupClient.class);

    // Six hours - how often to send an update during the time when nothing is being backed up
    private static final long   BACKUP_USAGE_SND_DELAY        = 6L * 60L * 60L * 1000L;
    // Target ids that count as the hosted cloud
    private static final long[] CLOUD_TARGETS                 = { 42L, 41L };

    private final BackupQueue   backupQueue;

    /**
     * How many times we have tried to sync the manifest
     */
    private int                 syncCount;
    /**
     * True if we have been selected for this destination
     */
    private volatile boolean    selectedForBackup;
    /**
     * The backup set currently selected for backup to this destination
     */
    private Long                currentBackupSetId;
    /**
     * True if this destination has been selected for restore
     */
    private volatile boolean    selectedForRestore;
    /**
     * A validation / reduce / re-sync is needed
     */
    private volatile boolean    validationNeeded;
    /**
     * Number of times we have validated it (since starting the process)
     */
    private AtomicInteger       validationCount               = new AtomicInteger(0);
    /**
     * Replacing the manifest
     */
    private AtomicBoolean       replacing                     = new AtomicBoolean(false);
    /**
     * If we are a cpc
     */
    private volatile boolean    authority;
    /**
     * If we are hosted on the cpc
     */
    private final boolean       hosted;
    /**
     * Extra manifest files we may have to build for a server (when a child)
     */
    private final Map<Long, RelatedSourceFiles> relatedSourceFiles            = new HashMap<Long, RelatedSourceFiles>();

    /**
     * Controls receiving data from client during a restore
     */
    private final RestoreReceiveControl         restoreControl                = new RestoreReceiveControl();
    /**
     * Cache for maintenance usage stats
     */
    private ArchiveMaintenanceStats cacheMaintenanceState;
    /**
     * When we last sent up backup usage stats
     */
    private long                backupUsageTime;

    private final Object        selectionLock                 = new Object();

    // --- INIT / DISPOSE / CONNECT --------------------------------------------------------------

    BackupClient(final BackupEntityContext context, final boolean usingForBackup) {
        super(context, usingForBackup);
        authority = context.getTarget().isCpc();
        hosted = context.getTarget().isServer();
        backupQueue = new BackupQueue(this);
    }

    @Override
    protected ClientSyncHandler initSyncHandler(final BackupEntity backupEntity) {
        return new ClientSyncHandler(this);
    }

    @Override
    public BackupManager getBackupManager() {
        return (BackupManager)super.getBackupManager();
    }

    @Override
    protected synchronized void reset() {
        // Backup and restore are stopped before the superclass reset, so no transfer outlives the
        // cleared state.
        stop(BackupStopCode.DISCONNECT);
        super.reset();
        clearSelectedForBackup();
        clearRestoreJob();
        setValidationNeeded(false);
        replacing.set(false);
        closeRelatedBackupFilePaths();
        setCacheMaintenanceStats(null);
        setArchiveMaintenanceStats(null);
        backupUsageTime = 0;
    }

    public BackupQueue getBackupQueue() {
        return backupQueue;
    }

    @Override
    synchronized void connect(final Session session) {
        super.connect(session);
        // Server messages and sync messages get separate receivers, both set on each new session.
        // The sync count restarts per connection.
        session.setMessageReceiver(new MessageReceiverProxy(new BackupClientMessageReceiver(this)), IBackupServerMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(getSyncHandler()), IBackupServerSyncMessage.class);
        syncCount = 0;
    }

    private Collection<File> getRetries() {
        return backupQueue.getRetryFiles();
    }

    @Override
    public void closeEntity() {
        log.trace("closeEntity(): idPair={}", getIdPair());
        stop(BackupStopCode.CLOSED);
        backupQueue.close();
        restoreControl.closeRestoreEnv();
        super.closeEntity();
    }

    @Override
    public void authorize() {
        super.authorize();
        // Authorization forces validation only for targets used for backup, because
        // setValidationNeeded ignores the others anyway.
        if (super.isUsingForBackup()) {
            // if we are authorized and using this server as a target, we need to flag for validation
            setValidationNeeded(true);
        }
    }

    // --- AUTHORITY / MODE --------------------------------------------------------------

    public boolean isAuthority() {
        return authority;
    }

    public void setAuthority(final boolean authority) {
        this.authority = authority;
    }

    public boolean isHosted() {
        return hosted;
    }

    public boolean isHostedCloud() {
        // Hosted cloud means hosted and a target id listed in CLOUD_TARGETS.
        return hosted && LangUtils.in(getTargetId(), CLOUD_TARGETS);
    }

    // --- VALIDATION / REPLACEMENT --------------------------------------------------------------

    /**
     * @return true if a manifest validation is needed
     */
    public boolean isValidationNeeded() {
        return validationNeeded;
    }

    /**
     * @return get the number of times we have validated the current manifest
     */
    public int getValidationCount() {
        return validationCount.get();
    }

    /**
     * Sets whether or not a manifest validation is needed
     */
    public void setValidationNeeded(final boolean validationNeeded) {
        // The field is cleared first so that a false argument, or a target not used for backup,
        // always leaves validation off. The flag becomes true only when both conditions hold. A
        // running backup is stopped, because it must not continue against a manifest that needs
        // validating.
        this.validationNeeded = false; // assume not needed until validation is successful
        if(validationNeeded && isUsingForBackup()) {
            this.validationNeeded = true;
            if(selectedForBackup) {
                log.debug(msg("Validation is needed...stopping backup"));
                stopBackup(BackupStopCode.VALIDATION_NEEDED);
            }
        }
    }

    /**
     * @return true if we had issued a re-synch
     */
    public boolean isReplacing() {
        return replacing.get();
    }

    public synchronized void setReplacing(final boolean replacing, final Long backupSetId) {
        // This compareAndSet succeeds only when the state actually flips. A repeated call with the
        // same value does nothing, so a RescanEvent is sent once per transition from replacing to
        // not replacing, never for a redundant clear.
        if(this.replacing.compareAndSet(!replacing, replacing)) {
            if(!replacing) {
                sendEvent(new RescanEvent(this));
            }
        }
    }

    // --- MAINTENANCE STATE --------------------------------------------------------------

    /**
     * True while cache maintenance is running
     */
    public boolean isCacheBeingMaintained() {
        ArchiveMaintenanceStats cacheMaintStats = getStats().getCacheMaintenanceStats();
        return cacheMaintStats != null && cacheMaintStats.isRunning();
    }

    public void setCacheMaintenanceStats(final ArchiveMaintenanceStats stats) {
        getStats().setCacheMaintenanceStats(stats);
        sendEvent(new CacheMaintenanceEvent(this, stats));
    }

    @Override
    public void setArchiveMaintenanceStats(final ArchiveMaintenanceStats stats) {
        // Check if validation needed based on actual reduce state change, not if it's running
        if(stats != null && !stats.isRunning() && stats.isReduceStateChanged()) {
            log.info("Archive maintenance completed, validation needed. " + this);
            setValidationNeeded(true);
        }
        super.setArchiveMaintenanceStats(stats);
    }

    // --- USING TARGET --------------------------------------------------------------

    @Override
    public boolean setUsingForBackup(final boolean usingForBackup, final boolean okToDeleteManifest) {

        // The backup is stopped, or the manifest cleared and validation flagged, before the
        // superclass changes the using flag. setValidationNeeded checks isUsingForBackup, so on
        // the false-to-true transition the flag is not raised by this call while using is still
        // false.
        if(isUsingForBackup() && !usingForBackup) {
            log.debug(msg("No longer using target for backup...stopping backup (if any)"));
            stopBackup(BackupStopCode.NOT_USING);
        } else if(!isUsingForBackup() && usingForBackup) {
            log.debug(msg("Start using target for backup..." + (okToDeleteManifest ? "clearing cache and " : "")
                + "flagging for validation needed"));
            if(okToDeleteManifest) {
                getManifestMgr().clear();
            }
            setValidationNeeded(true);
        }

        // Resume times are cleared only when the using state actually changed.
        boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
        if(changed) {
            getStats().clearResumeTimes();
        }
        return changed;
    }

    // --- SELECTION --------------------------------------------------------------

    /**
     * Flags target as selected for backup with the specified backup id
     */
    private void selectedForBackup(final Long backupSetId) {
        synchronized(selectionLock) {
            selectedForBackup = true;
            currentBackupSetId = backupSetId;
            getStats().getFileTodoStats(backupSetId).setSelectedForBackup(true);
        }
    }

    /**
     * Flags target as not selected for backup
     */
    private void clearSelectedForBackup() {
        synchronized(selectionLock) {
            selectedForBackup = false;
            getStats().clearSelectedForBackup();
        }
    }

    /**
     * Sets selected flag for a restore
     */
    private void setSelectedForRestore(final boolean selected) {
        synchronized(selectionLock) {
            selectedForRestore = selected;
            getRemoteRestoreStats().setSelectedForRestore(selected);
        }
    }

    /**
     * @return true if this client is selected for backup or restore
     */
    public boolean isSelected() {
        // Both flags are read under the selection lock, so the combined answer is consistent with
        // the setters.
        synchronized(selectionLock) {
            return selectedForBackup || selectedForRestore;
        }
    }

    public boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    public boolean isSelectedForRestore() {
        return selectedForRestore;
    }

    // --- BACKUP CONTROL --------------------------------------------------------------

    public synchronized void stop(final BackupStopCode stopReasonCode) {
        stopBackup(stopReasonCode);
        stopRestore(false);
    }

    public synchronized void startBackup(final Long backupSetId) {
        // Selection happens only if licensing allows it and the target is ready. Any running
        // restore is stopped first, because the two are exclusive.
        assert backupSetId != null;

        log.trace("startBackup(): idPair={}: selectedForBackup={}, backupSetId={}", getIdPair(), selectedForBackup, backupSetId);

        if(!selectedForBackup) {

            final ILicense lic = getBackupManager().getLicense();
            // Make sure we still have backup permissions
            if(!lic.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
                log.trace(msg("DENIED! Unable to start backup.  No permission: " + C42PermissionBackup.Backup.BACKUP + ", backupSetId=" + backupSetId));
                return;
            }
            if(isHosted() && !lic.isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
                log.trace(msg("DENIED! Unable to start backup to CPC.  No permission: " + C42PermissionBackup.Backup.HOSTED + ", backupSetId=" + backupSetId));
                return;
            }

            // If restoring, stop
            stopRestore(false);

            // Backup is ready
            if(isBackupReady()) {

                // The backup set is selected before validation starts. doneValidating relies on
                // the selection to start the queue with this set.
                selectedForBackup(backupSetId);

                if(!isValidating()) {
                    log.debug(msg("startBackup(): backupSetId=" + backupSetId));
                    validateManifest();
                } else {
                    log.debug(msg("BackupClient already validating. backupSetId=" + backupSetId));
                }

            } else {
                // NOT READY!
                log.warn(msg("BackupClient's remote side is NOT ready for backup! backupSetId=" + backupSetId));
            }

        } else {
            log.trace(msg("BackupClient backup already started. backupSetId=" + backupSetId));
        }
    }

    /**
     * Stops the sending and/or receiving of backup data. Assumes the backup will be resumed at a later time (and will
     * not clear resume state)
     */
    public synchronized void stopBackup(final BackupStopCode stopReasonCode) {

        log.trace("stopBackup(): idPair={}, selectedForBackup={}, stopReasonCode={}", getIdPair(), selectedForBackup, stopReasonCode);

        // Stopping an unselected client does nothing, so the call is idempotent.
        if(selectedForBackup) {
            log.debug(msg("stopBackup: stopReasonCode=" + stopReasonCode));

            backupQueue.stopBackup(stopReasonCode);
            clearSelectedForBackup();

            // Send an event back stating the backup has stopped
            sendStatsChangedEvent();

        } else {
            // Not currently performing backup
            log.trace(msg("BackupClient already stopped."));
        }
    }

    @Override
    public void backupStarted(final Long backupSetId) {
        super.backupStarted(backupSetId);

        final BackupManager bm = getBackupManager();
        bm.getBackupSetsManager().setScanStatsInTarget(backupSetId, this);

        // if no backups have happened for this target yet, despite whatever's in the local cache, we should let authorities know
        int numFilesBackedUp = getStats().getNumFilesBackedUp();
        // A target with no files backed up yet is reported to the authority even if the local
        // cache holds history.
        boolean sendToAuthority = numFilesBackedUp == 0;
        updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);

        sendInfo(new BackupStartedMessage());
    }

    @Override
    protected BackupStartedEvent getBackupStartedEvent(final BackupClientStats stats, final Long backupSetId) {
        final FileTodoStats fts = stats.getFileTodoStats(backupSetId);
        final int numFilesTodo = fts.getNumRemainingFilesToBackup();
        final long numBytesTodo = fts.getNumRemainingSourceBytes();
        return new BackupStartedEvent(this, numFilesTodo, numBytesTodo, backupSetId);
    }

    @Override
    public void backupStopped(final Long backupSetId, final BackupStopCode stopReasonCode) {
        super.backupStopped(backupSetId, stopReasonCode);

        boolean done = false;
        // The next backup time is set only on a complete stop. The backup counts as done only when
        // no files remain to back up, because retries queued after the stop keep it open.
        if(stopReasonCode.isComplete()) {
            // Calculate next time for backup is needed
            // Note: Since some files may be marked for retry after a backup
            // stops, we have to make sure the list is empty before resetting the next time for backup...
            setNextBackupTimestamp(backupSetId, "Backup completed.");
            FileTodoStats fts = getStats().getFileTodoStats(backupSetId);
            int numFilesTodo = fts.getNumRemainingFilesToBackup();
            done = numFilesTodo == 0;
            if(!done) {
                log.warn(msg("Backup completed but " + numFilesTodo + " files todo"));
            }
        }

        // send the backup usage stats to the server
        BackupUsageStats overall = updateAndSendBackupUsageStats(true, done, backupSetId);

        // Let anyone who cares know...
        sendEvent(new BackupStoppedEvent(this, stopReasonCode, backupSetId, getRetries()));
        sendInfo(new BackupStoppedMessage(stopReasonCode, overall.getLastBackupTimestamp(), overall.getLastCompletedBackupTimestamp()));

        // Cleanup
        cleanupAfterBackup();
    }

    private void sendInfo(final IBackupMessage msg) {
        if(isConnected()) {
            try {
                sendMessage(msg);
            } catch(final MessageException e) { // Ignore
                log.warn(msg("Problem sending message...ignoring - msg=" + msg + ", e=" + e));
            }
        }
    }

    /*
     * Updates the last (and, if done, last completed) backup timestamps of the given backup sets and sends the
     * overall usage stats to the server.
     */
    public BackupUsageStats updateAndSendBackupUsageStats(boolean sendToAuthority, boolean done, final Long... backupSetIds) {
        // Make sure last backup time is updated
        BackupUsageStats usageStats = updateLastBackupTimes(done, ArrayUtils.asNullSafeList(backupSetIds));

        // Tell the server
        boolean sent = false;
        if(getSession() != null && isAuthorized() && isUsingForBackup()) {
            try {
                sendMessage(new BackupUsageStatsMessage(usageStats));
                sent = true;
            } catch(final Throwable e) {
                log.trace(msg("Problem sending backup usage stats...e=" + e));
            }

            // When this client is itself the authority and the send succeeded, the event does not
            // ask for a second delivery to the authority.
            if(sendToAuthority && isAuthority() && sent) {
                sendToAuthority = false;
            }
            // The usage time is recorded only when a send was attempted. The periodic six-hour
            // resend is measured from this point.
            backupUsageTime = System.currentTimeMillis();
            sendEvent(new BackupUsageStatsEvent(this, usageStats, sendToAuthority));
        }
        return usageStats;
    }

    private BackupUsageStats updateLastBackupTimes(boolean done, List<Long> backupSetIds) {
        // A null or empty list means no backup activity. No per-set timestamps are touched, and
        // the base class last backup times are left unchanged.
        boolean backupActivity = backupSetIds != null && backupSetIds.size() > 0;
        if(backupActivity) {
            long now = System.currentTimeMillis();
            for(Long backupSetId : backupSetIds) {
                BackupClientStats stats = getStats();
                final FileTodoStats ftStats = stats.getFileTodoStats(backupSetId);
                ftStats.setLastBackupTimestamp(now);
                if(done) {
                    ftStats.setLastCompletedBackupTimestamp(now);
                }
                // Properties are fetched without initializing the manifest. When they are not
                // loaded, the timestamps are kept only in the in-memory stats.
                BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
                if(props != null) { // avoid initializing manifest for this
                    props.setLastBackupTimestamp(backupSetId, now);
                    if(done) {
                        props.setLastCompletedBackupTimestamp(backupSetId, now);
                    }
                    try {
                        props.store();
                    } catch(IOException e) {
                        log.warn("Exception storing props: backupId={}", getBackupId(), e);
                    }
                }
            }
        }

        // compute overall stats
        boolean backupSystemStarted = getBackupManager().isStarted();
        BackupUsageStats overall = getStats().getOverallUsageStats(backupActivity, backupSystemStarted);
        if(backupActivity) {
            // only update base target class when backup activity has occurred
            super.updateLastBackupTimes(overall.getLastBackupTimestamp(), overall.getLastCompletedBackupTimestamp());
        }

        return overall;
    }

    private void clearLastBackupTimes(final Long backupSetId) {
        final BackupClientStats stats = getStats();
        final FileTodoStats ftStats = stats.getFileTodoStats(backupSetId);
        ftStats.setLastBackupTimestamp(-1);
        ftStats.setLastCompletedBackupTimestamp(-1);
        BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
        if(props != null) {
            props.clearLastBackupTimestamp(backupSetId);
            props.clearLastCompletedBackupTimestamp(backupSetId);
            try {
                props.store();
            } catch(IOException e) {
                log.warn("Exception storing props: backupId={}", getBackupId(), e);
            }
        }
    }

    public void setNextBackupTimestamp(final Long backupSetId, final String msg) {
        final BackupClientStats stats = getStats();
        long next = getBackupManager().calculateNextBackupTimestamp(backupSetId, isHosted());
        log.info(msg(msg + " - next time for backup: " + new Date(next) + ", backupSetId=" + backupSetId));
        stats.getFileTodoStats(backupSetId).setNextBackupTimestamp(next);
        try {
            BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if(props != null) {
                props.setNextBackupTimestamp(backupSetId, next).store();
            }
        } catch(final Throwable e) {
            // Ignore, just log
            log.debug(msg("Exception setting next backup timestamp. backupSetId=" + backupSetId + ", " + msg + ", " + e));
        }
    }

    public void setResumeTimestamp(final Long backupSetId, final long resumeTimestamp) {
        final BackupClientStats stats = getStats();
        log.info(msg("Resume time for backup: " + new Date(resumeTimestamp) + ", backupSetId=" + backupSetId));
        stats.getFileTodoStats(backupSetId).setResumeTime(resumeTimestamp);
        try {
            BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if(props != null) {
                props.setResumeTimestamp(backupSetId, resumeTimestamp).store();
            }
        } catch(final Throwable e) {
            // Ignore, just log
            log.debug(msg("Exception setting resume timestamp. backupSetId=" + backupSetId + ", " + e));
        }
    }

    // --- BACKUP READY / NOT READY / DISCONNECT --------------------------------------------------------------

    @Override
    public void backupReady(final BackupNotReadyCode notReadyCode) {
        super.backupReady(notReadyCode);

        // If capcity was reduced, make sure we run validation
        if(notReadyCode == BackupNotReadyCode.CAPACITY_REDUCED) {
            setValidationNeeded(true);
        }

        final OutOfSpaceStats oss = getStats().getOutOfSpace();
        // An out-of-space state imposed by an authority-driven quota survives a ready notice. Only
        // target-side capacity limits are cleared here.
        if(oss == null || !oss.isAuthorityDrivenQuota()) {
            setOutOfSpace(null); // clear target capacity constraints
        }

        sendEvent(new BackupReadyEvent(this)); // Let anyone who cares know...
    }

    @Override
    public void backupNotReady(final BackupNotReadyCode notReadyCode) {
        // The previous not-ready code is captured before the superclass records the new one. An
        // event is sent only when readiness changes, so repeated identical reports stay quiet.
        final BackupNotReadyCode existing = isBackupReady() ? null : getStats().getBackupNotReadyCode();
        super.backupNotReady(notReadyCode);
        stop(BackupStopCode.TARGET_NOT_READY);

        // Only send notice when it changes
        if(existing == null || existing != notReadyCode) {
            sendEvent(new BackupNotReadyEvent(this, notReadyCode));
        }

        // See if we need to migrate the manifest
        if(notReadyCode == BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED) try {
            log.info(msg("backupNotReady(): MANIFEST_MIGRATION_NEEDED, sending migrate message..."));
            sendMessage(new MigrateManifestMessage(getSourceId()));
        } catch(final Throwable e) {
            logAndClose("Exception sending migrate manifest message!", e);
        }
    }

    // --- VALIDATION / SYNCHRONIZATION --------------------------------------------------------------

    /**
     * Validate the remote server's manifest data by compaing the contents of the transaction log with the crypto
     * hash checksum of log stored on the remote server
     */
    public void validateManifest() {
        validateManifest(false);
    }

    private void validateManifest(final boolean revalidate) {

        if(!isValidating()) {

            // Should not be running during revalidate
            if(backupQueue.isRunning()) {
                // This should not be running! Upper level code should make sure it's stopped before calling this method
                log.warn(msg("BackupQueue running during validate manifest!"));
                return;
            }

            // We must have a manifest
            ClientManifest2 manifest = getManifestMgr().openManifest();
            if(manifest == null) {
                log.warn(msg("Manifest is not initialized during validate manifest!"));
                return;
            }

            // The validating flag is set and the needed flag cleared before anything is sent. A
            // second call racing in sees isValidating and does not send a duplicate
            // ValidateManifestMessage.
            setValidating(true);
            setValidationNeeded(false);

            setValidateTime();

            // A first validation restarts the count at 1. A revalidation triggered during
            // synchronization adds to the existing count.
            if(!revalidate) {
                validationCount.set(0);
            }
            validationCount.incrementAndGet();

            try {

                 // This is a safety check to ensure we don't attempt validation while not using for backup
                if(!isUsingForBackup()) {
                    log.debug(msg("SYNC:: Not using so skip validation."));
                    doneValidating();
                    return;
                }

                sendEvent(new ManifestValidationStartedEvent(this));
                // The block number is reset before the last block number and checksums are read
                // for the ValidateManifestMessage.
                manifest.getSourceBlockManifest().resetNewBlockNumber();

                // Get stats to send to the server
                long lastBlockNum = manifest.getBlockManifest().getLastBlockNum();
                MD5Value txChecksum = manifest.getTxLog().getChecksum();
                BackupSourceIdentityProperties sourceProps = getBackupManager().getBackupSourceIdentityProperties(getTargetId());
                MD5Value propertiesChecksum = sourceProps.getChecksum();
                long pathsLastModifiedSum = getBackupManager().getConfig().backupSets.getBackupSetPathsLastModifiedSum(getRemoteId());
                log.debug(msg("SYNC:: Validating manifest... txChecksum=" + txChecksum + ", lastBlockNum=" + lastBlockNum + ", propertiesChecksum=" + propertiesChecksum + ", pathsLastModifiedSum=" + pathsLastModifiedSum + ", syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));

                // The last argument tells whether we are in backup mode
                sendMessage(new ValidateManifestMessage(txChecksum, lastBlockNum, propertiesChecksum, pathsLastModifiedSum, selectedForBackup));

            } catch(final Throwable e) {
                logAndClose("Exception validating manifest!", e);
            } finally {
                // We are done with the manifest for now...
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            log.trace(msg("Manifest already being validated."));
            // A request arriving while validation is already in progress is absorbed, because the
            // running validation covers it.
            setValidationNeeded(false);
        }
    }

    /**
     * Unflag and clear validating state and re-attemp to validate - indicates that some other event has caused us to
     * validate again, like a file being skipped during synchronization
     */
    public synchronized void revalidateManifest() {
        // The validating flag is cleared first, or the guard in validateManifest would reject the
        // call as already validating.
        setValidating(false);
        validateManifest(true);
    }

    /**
     * Called when a result of the validate message was received from server
     */
    public synchronized void validateManifestResult(final boolean txValid, final boolean bmfValid, final boolean propsValid, final boolean pathsValid, final long serverLastBlockNum, final long syncTimestamp,
            boolean replace, final boolean cancelValidating, final MD5Value targetTxChecksum) {

        // Clear out and try again later...
        if(cancelValidating) {
            log.info(msg("SYNC:: ...cancel validating. syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));
            setValidating(false);
            closeSyncHandler();
            sendStatsChangedEvent();
            return;
        }

        ClientManifest2 manifest = getManifestMgr().openManifest();
        try {
            final BackupClientProperties props = getManifestMgr().getClientProperties();
            // This runs before deciding whether to sync, so the resume points the sync handler
            // relies on are already cleared if the target's log or last block changed since the
            // previous sync.
            validateOrResetResumeState(props, serverLastBlockNum, targetTxChecksum);
            setValidateTime(); // SET AGAIN - in case we waited for target to reconnect

            // See if we need a synch
            if(replace || !txValid || !bmfValid || !propsValid || !pathsValid) {

                syncCount++;
                log.info(msg("SYNC:: Manifest validation failed. txValid=" + txValid + ", bmfValid=" + bmfValid + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid + ", replace=" + replace + "; Synchronizing... syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));

                // Get the sync process rolling...
                ClientSyncHandler syncHandler = getSyncHandler();
                syncHandler.open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid);
                syncHandler.setServerLastBlockNum(serverLastBlockNum);

                // If it didn't come from the server, handle our edge cases
                if(!replace) {
                    // If BMF or FMF are corrupted, we may need to replace
                    if(syncCount > 3) {
                        log.warn(msg("SYNC:: ERROR!! Replacing local manifest files with remote! Sync retry count reached syncCount=" + syncCount + ". Clearing FMF & BMF resume points, currentBackupSetId=" + currentBackupSetId));
                        // Resetting the file manifest entry number and the block manifest record
                        // number to 0 makes the replace, or the sync, start from the beginning
                        // rather than from a stale resume point.
                        props.setFmfEntryNumber(0).setBmfRecordNumber(0).store();
                        replace = true;
                    } else if(!txValid && manifest.getTxLog().getNumRecords() == 0) {
                        log.warn(msg("SYNC:: Replacing empty local target manifest files with remote server files!! currentBackupSetId=" + currentBackupSetId));
                        replace = true;
                    }
                } else {
                    // set the sync point of FMF & BMF, we must sync all!
                    log.warn(msg("SYNC:: Remote server told us to replace our local manifest files!! Clearing FMF & BMF resume points. currentBackupSetId=" + currentBackupSetId));
                    props.setFmfEntryNumber(0).setBmfRecordNumber(0).store();
                }

                if(replace) {
                    // since clearing transaction log, clear cache maintenance stats
                    setCacheMaintenanceStats(null);
                    setReplacing(true, currentBackupSetId);
                    syncHandler.replaceManifest();
                } else {
                    // Now, do the actual synchronization
                    syncHandler.syncManifest();
                }

            } else {
                log.info(msg("SYNC:: ...manifest is valid. syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));
                // All systems go!
                // Set the sync point of FMF & BMF
                props.setFmfEntryNumber(0).setBmfRecordNumber(0).store();
                // reset sync stats
                getManifestMgr().initStats();
                syncCount = 0;

                manifest.manifestValidated(syncTimestamp);

                // Make sure the server's BMF isn't fubar'd
                if(serverLastBlockNum > 0xFFFFFFFFFFFFl) {
                    log.info(msg("SYNC:: INVALID BLOCK NUMBER: Backup not ready! - serverLastBlockNum=" + serverLastBlockNum));
                    backupNotReady(BackupNotReadyCode.INVALID_BLOCK_NUMBER);
                }
                doneValidating();
            }

        } catch(final Throwable e) {
            logAndClose("SYNC:: Exception handling validate manifest result!", e);
        } finally {
            getManifestMgr().closeManifest(manifest);
            getManifestMgr().closeFilesIfUnused();
        }
    }

    private void validateOrResetResumeState(final BackupClientProperties props, final long serverLastBlockNum, final MD5Value targetTxChecksum) throws IOException {

        final MD5Value previousTargetTxChecksum = props.getPreviousSyncTxChecksum();
        final long previousSyncTargetLastBlockNum = props.getPreviousSyncLastBlockNumber();

        // A null checksum from the target leaves both the file manifest resume point and the
        // stored previous checksum untouched. Only the block manifest comparison below still
        // applies.
        if(targetTxChecksum != null) {
            // If remote transaction log changed, we need to clear out resume points, we do this by comparing the
            // transaction identifiers stored in the remote transaction log
            if(!targetTxChecksum.equals(previousTargetTxChecksum)) {
                log.debug("Restarting file manifest sync: previousTxChecksum={}, targetTxChecksum={}", previousTargetTxChecksum, targetTxChecksum);
                props.setFmfEntryNumber(0);
            }

            props.setPreviousSyncTxChecksum(targetTxChecksum);
        }

        // Any difference in the target's last block number restarts the block manifest sync from
        // record 0. The new number is then stored as the baseline for the next comparison.
        if(previousSyncTargetLastBlockNum != serverLastBlockNum) {
            log.debug("Restarting BMF sync: previousLastBlockNum={}, targetLastBlockNum={}", previousSyncTargetLastBlockNum, serverLastBlockNum);
            props.setBmfRecordNumber(0);
        }

        props.setPreviousSyncLastBlockNumber(serverLastBlockNum);
        props.store();
    }

    private void doneValidating() throws Exception {
        // The validating flag is cleared and the replacing state reset before the backup is
        // restarted. The queue must not start while the client still reports that it is
        // validating.
        setValidating(false);
        log.debug(msg("SYNC:: ...done validating. " + (replacing.get() ? "*REPLACE* " : "") + "syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));
        closeSyncHandler();
        sendEvent(new ManifestValidationDoneEvent(this));
        setReplacing(false, currentBackupSetId);

        // Continue backup
        if(selectedForBackup) {
            // Reinitialize keepBlockState
            final BackupArchiveProperties props = getManifestMgr().getProperties();
            // The keep-block state is restored from the archive properties while a reduce is in
            // progress, and set to 0 otherwise. This happens before the queue starts so the backup
            // uses the current reduce state.
            if(props.isReducing()) {
                final byte keepBlockState = props.getKeepBlockState();
                setKeepBlockState(keepBlockState, "doneValidating(): reducing");
                log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
            } else {
                // Not reducing
                setKeepBlockState((byte) 0, "doneValidating(): not reducing");
            }
            backupQueue.startBackup(currentBackupSetId);
        }

        // Let anyone who cares know...
        sendStatsChangedEvent();
    }

    // -------------------------------------------------------------------------

    public void replaceManifest() {
        log.info(msg("REPLACE MANIFEST CALLED!"));
        // The backup is stopped before the transaction log is cleared, so no data is sent against
        // a log that is being emptied.
        stopBackup(BackupStopCode.VALIDATION_NEEDED);
        setCacheMaintenanceStats(null);

        // Clear out transaction logs
        final ClientManifest2 manifest = getManifestMgr().openManifest();
        try {
            // A failure to clear the log is only logged. Validation still runs and can fall back
            // to a sync or replace.
            manifest.getTxLog().clear();
        } catch(final Exception e) { // Just log, ignore
            DebugException d = new DebugException("replaceManifest(): Exception clearing tx log! " + e, e);
            log.warn(d.getMessage(), d);
        } finally {
            getManifestMgr().closeManifest(manifest);
        }
        validateManifest();
    }

    /**
     * Sends a clear manifest to the host
     */
    @Override
    public void clearManifest() {
        try {
            log.info(msg("Sending CLEAR MANIFEST!!!"));
            sendMessage(new ClearManifestMessage(getSourceId()));
        } catch(final Throwable e) {
            logAndClose("Exception sending clear manifest!", e);
        }
    }

    public void clearManifestResult(final boolean ok) {
        if(ok) {
            log.warn(msg("CLEARING MANIFEST!!! "));
            // The local manifest is cleared only after the remote side confirms, and a rescan is
            // then requested.
            getManifestMgr().clear();
            syncCount = 0;
            getManifestMgr().initStats();
            sendEvent(new RescanEvent(this));
        }
        if(!ok) {
            // Failing to clear the remote manifest is reported and the session is closed. Local
            // data is kept.
            sendEvent(new ManifestValidationFailedEvent(this));
            log.error(msg("Problem clearing remote manifest! Disconnecting..."));
            super.closeSession();
        }
    }

    // -------------------------------------------------------------------------

    void dataKeyChanged(final MD5Value dataKeyChecksum) {
        try {
            if(dataKeyChecksum != null && isUsingForBackup()) {
                if(isConnected()) {
                    log.info(msg("Sending data key changed - dataKeyChecksum=" + dataKeyChecksum));
                    sendMessage(new DataKeyChangedMessage(dataKeyChecksum));
                } else {
                    log.info(msg("BackupClient disconnected. Unable to send data key changed - dataKeyChecksum=" + dataKeyChecksum));
                }
            }
        } catch(final Throwable e) {
            logAndClose("Exception sending data key changed - dataKeyChecksum=" + dataKeyChecksum, e);
        }
    }

    /**
     * Adds the specified source file to be resent as soon as possible. This request most likely originated from a
     * remote server and therefore caused the sync of files to stop and the need a transaction log validation
     */
    public void addForRetry(final SecureBackupFile sbf) throws CryptoException {
        final BackupManager bm = getBackupManager();
        final BackupCiphers ciphers = bm.getBackupCiphers();
        if(ciphers != null) {
            final BackupFile backupFile = sbf.toBackupFile(ciphers);
            log.debug(getIdPair() + "...added for retry - " + backupFile);
            final File sourceFile = backupFile.getSourceFile();
            // add to all backup sets we have stats for
            for(FileTodoStats fts : getStats().getAllFileTodoStats()) {
                // A retry is added to every backup set that has stats, because the file's owning
                // set is not known here.
                bm.getBackupSetsManager().addRetry(fts.getBackupSetId(), sourceFile, isHosted());
            }
        } else {
            log.warn(msg("Data key MISSING when adding file for retry! " + sbf));
        }
    }

    /**
     * Adds the specified source file to be resent & re-archived to the targetId. This request most likely originated
     * from a remote server and therefore caused the re-synch of the transaction log
     */
    public void addForRefresh(final SecureBackupFile sbf) throws IOException, CryptoException {
        final BackupManager bm = getBackupManager();
        final BackupCiphers ciphers = bm.getBackupCiphers();
        if(ciphers != null) {
            final BackupFile backupFile = sbf.toBackupFile(ciphers);
            log.debug(getIdPair() + "...added for refresh - " + backupFile);
            final File sourceFile = backupFile.getSourceFile();
            // Find the backup set that this refresh needs to go into...
            List<BackupSetConfig> sets = getBackupManager().getConfig().backupSets.values();
            for(BackupSetConfig set : sets) {
                // A refresh goes only to the first backup set that uses this destination. Without
                // such a set, or without ciphers, it is dropped.
                if(set.isDestination(getRemoteId())) {
                    getBackupQueue().addRefreshFileTodoIndex(set.getId(), backupFile, sourceFile.length());
                    return;
                }
            }
        } else {
            log.warn(msg("Data key MISSING when adding file for refresh! " + sbf));
        }
    }

    /**
     * Sends message to host asking blocks to be reduced according to archive settings
     */
    public void maintainArchive(boolean required) {
        try {
            log.info(msg("Sending MaintainArchive. required=" + required));
            sendMessage(new MaintainArchiveMessage(getSourceId(), required));
        } catch(final Throwable e) {
            logAndClose("Exception sending maintain archive!", e);
        }
    }

    // --- RESTORE --------------------------------------------------------------

    public boolean hasRestoreJob() {
        return getRestoreJob() != null;
    }

    public RestoreJob getRestoreJob() {
        return restoreControl.getRestoreJob();
    }

    public void setRestoreJob(final RestoreJob job) {
        restoreControl.setRestoreJob(job);
    }

    private void clearRestoreJob() {
        setSelectedForRestore(false);
        restoreControl.clearRestoreJob();
    }

    public synchronized void startRestore() {

        final RestoreJob restoreJob = restoreControl.getRestoreJob();

        log.trace("startRestore(): idPair={}, selectedForRestore={}, restoreJob={}", getIdPair(), selectedForRestore, restoreJob);

        if(restoreJob != null) {

            if(!selectedForRestore) {

                ILicense lic = getBackupManager().getLicense();
                // The restore is denied only when both restore and backup permissions are missing.
                if (!lic.isAuthorized(C42PermissionBackup.Backup.RESTORE) && !lic.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
                    log.trace(msg("DENIED! Unable to start restore.  No permission: " + C42PermissionBackup.Backup.RESTORE));
                    return;
                }
                // The hosted permission is required only when restoring this computer's own
                // archive from a hosted target. Restoring another source skips this check. The job
                // is cleared on denial so it is not retried.
                if(isHosted() && getSourceId() == restoreJob.getSourceId() && !lic.isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
                    log.trace(msg("DENIED! Unable to restore from CPC. No permission: " + C42PermissionBackup.Backup.HOSTED));
                    clearRestoreJob();
                    return;
                }

                // Stop backup as we can only do one at a time
                stopBackup(BackupStopCode.RESTORING);
                // If we are already restoring from this destination, stop it
                if(super.isRemoteRestoring()) {
                    stopRestore(false);
                }
                assert restoreJob.isAvailable(null);
                setSelectedForRestore(true);

                // Restore stats are to be received from the target
                getRemoteRestoreStats().setRestoreId(restoreJob.getRestoreId());

                try {
                    log.info(msg("Sending start restore message - job=" + restoreJob));
                    sendMessage(new StartRestoreMessage(SecureRestoreJob.wrap(restoreJob)));
                } catch(final Throwable e) {
                    logAndClose("Exception starting remote restore!", e);
                }
            } else {
                // Else, we already started...
                log.info(msg("BackupClient restore already started."));
            }

        } else {
            // No job...
            log.info(msg("BackupClient MISSING restore job when trying to start restore!"));
        }
    }

    /**
     * Notifies whomever it is necesary that restoring from the source id has finished (or was canceled)
     */
    public void stopRestore(final boolean canceled) {

        log.trace("stopRestore(): idPair={}, selectedForRestore={}", getIdPair(), selectedForRestore);

        // When not selected, the job is simply cleared. When selected but not remotely restoring,
        // the job and selection are left in place.
        if(isSelectedForRestore()) {

            if(super.isRemoteRestoring()) {

                final RestoreJob restoreJob = restoreControl.getRestoreJob();
                if(restoreJob != null) {
                    restoreJob.setCanceled(canceled);
                }

                // Stop from the remote computer
                if(super.isConnected()) try {
                    sendMessage(new StopRestoreMessage(canceled));
                    waitForRestoreToStop();
                } catch(final Throwable e) {
                    logAndClose("Exception stopping remote restore!", e);
                }

                // Clean up locally in any case
                restoreStopped(false, false, restoreJob != null ? restoreJob.getSessionTimestamp() : -1);
            } else {
                log.trace(msg("Stop restore requested but NOT restoring."));
            }
        } else {
            // not selecteed for restore, clear job
            clearRestoreJob();
        }
    }

    /**
     * Waits until the remote restoring flag is cleared or a max of 2 seconds
     */
    private void waitForRestoreToStop() {
        final long waitTime = 2000; // 2 seconds
        long start = System.currentTimeMillis();
        long waited = 0;
        // Delay until restoring flag is cleared or max of waitTime
        while(isRemoteRestoring() && (waited = System.currentTimeMillis() - start) < waitTime) {
            ThreadUtils.delay(100);
        }
        log.trace("... stopping restore, waited={}", waited);
    }

    /**
     * Ready to receive a backup data file
     */
    public void fileRestoreStarted(final SecureFileVersion secureFileVersion, final short ruleId, final int numBlocks, final RestoreMetadata restoreMetadata) {
        super.fileRestoreStarted(secureFileVersion);

        log.trace("startRestoreBackupFile(): idPair={}, secureFileVersion={}, ruleId={}, numBlocks={}, restoreMetadata={}", getIdPair(), secureFileVersion, ruleId, numBlocks, restoreMetadata);

        // If for some reason we aren't restoring, just ignore it
        // Copy pointers so everything is in sync
        final RestoreJob restoreJob = restoreControl.getRestoreJob();
        final RestoreEnv restoreEnv = restoreControl.getRestoreEnv();

        if(restoreJob != null && restoreEnv != null) {

            FileVersion fileVersion = null;

            try {
                // decrypt so restore UI has unencrypted data
                fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());

                long numSourceBytes = fileVersion.getVersion().getSourceLength();
                getRemoteRestoreStats().setCurrentFile(fileVersion.getPath(), numSourceBytes);

                // Get an output stream for the file
                RestoreHandler handler = new RestoreHandler(restoreEnv, restoreControl, restoreJob, secureFileVersion);
                IBackupRule rule = BackupRuleFactory.getRuleById(ruleId);
                handler.initRestoreFile(fileVersion, numBlocks, restoreMetadata, rule);
                restoreControl.setRestoreHandler(handler);

                // When there are no blocks or the file is hardlinked, no data messages will
                // follow. The file is finished at once through restoreBackupData(null).
                if(numBlocks > 0 && !handler.isRestoreHardlinked()) {
                    log.trace("fileRestoreStarted(): Start receiving restore data, targetId={}, restoreOutputFile={}", getTargetId(), handler.getRestoreOutputFile());
                } else {
                    // No data will follow, so finish the restore of this file now
                    log.trace("fileRestoreStarted(): No blocks.  Finished restore, targetId={}, restoreOutputFile={}", getTargetId(), handler.getRestoreOutputFile());
                    if(handler.isRestoreHardlinked()) { // If the file was hardlinked, tell the target
                        try {
                            // A failure to report the hardlink is only logged. The local restore
                            // of the file still completes.
                            sendMessage(new RestoreHardlinkedMessage(fileVersion.getFileId()));
                        } catch(Exception e) {
                            DebugException d = new DebugException(msg("Exception sending Restore Hardlinked message for " + fileVersion + ", " + e), e);
                            log.warn(d.getMessage(), d);
                        }
                    }
                    restoreBackupData(null);
                }

            } catch(final Throwable e) {
                log.warn(msg("Exception restoring file - " + (fileVersion != null ? fileVersion : secureFileVersion) + ", e=" + e), e);
                fileRestoreFailed(secureFileVersion);
            }

        } else { // No job...
            log.debug(msg("Restore job or env have been cleared...skipping - secureFileVersion=" + secureFileVersion));
        }
    }

    public void fileRestoreFailed(final SecureFileVersion secureFileVersion) {
        fileRestoreFailed(secureFileVersion, null);
    }

    @Override
    public void fileRestoreFailed(final SecureFileVersion secureFileVersion, final RestoreResult result) {
        super.fileRestoreFailed(secureFileVersion, result);

        IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreFailed");

        // without a result from the restore job, report an unknown problem
        RestoreResult realResult = result != null ? result : new RestoreResult(false, fileVersion.getBackupFile().getSourcePath());
        if(result == null) realResult.setProblemUnknown();

        // Only handle first error result so we don't repeat messages
        if(getRemoteRestoreStats().addProblemResult(realResult)) {
            sendEvent(new FileRestoreFailedEvent(this, fileVersion));
        }

    }

    private IFileVersion decryptFileVersionForRestore(SecureFileVersion secureFileVersion, String msg) {
        // The secure version is returned unchanged when no job exists or decryption fails, so
        // callers always get a non-null value.
        IFileVersion fileVersion = secureFileVersion;
        try {
            // convert to old school file version, expensive so make sure we have a restore job environment
            RestoreJob restoreJob = restoreControl.getRestoreJob();
            if(restoreJob != null) {
                fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());
            }
        } catch(final CryptoException e) { // log and ignore
            DebugException d = new DebugException("CryptoException decrypting secure file version: " + msg + ", " + secureFileVersion + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
        return fileVersion;
    }

    /**
     * Restore the specified piece of backup data assuming the restore is in progress and the specified piece of backup
     * data is for the same file version as the current backupd data
     */
    @Override
    public void restoreBackupData(final BackupData backupData) {
        log.trace("restoreBackupData(): idPair={}, backupData={}", getIdPair(), backupData);

        // Copy pointers so everything is in sync
        final RestoreJob restoreJob = restoreControl.getRestoreJob();
        final RestoreEnv restoreEnv = restoreControl.getRestoreEnv();
        final RestoreHandler restoreHandler = restoreControl.getRestoreHandler();

        // The job may have been cleared if the restore was canceled
        if(restoreJob == null) {
            log.warn(msg("BACKUP DATA IGNORED! RestoreJob is null! backupData=" + backupData));
        } else if(restoreEnv == null) {
            log.warn(msg("BACKUP DATA IGNORED! RestoreEnv is null!! backupData=" + backupData));
        } else if(restoreHandler == null) {
            log.warn(msg("BACKUP DATA IGNORED! Restore BackupHandler is null!! backupData=" + backupData));
        } else {
            // Data for a hardlinked restore file is ignored
            if(backupData != null && restoreHandler.isRestoreHardlinked()) {
                if(log.isTraceEnabled()) {
                    log.trace("BACKUP DATA IGNORED! Restore file was hardlinked!! " + "fileId=" + restoreHandler.getSecureFileVersion().getFileId() + ", backupData=" + backupData);
                }
            } else {
                if(backupData != null) {
                    super.restoreBackupData(backupData);
                }

                // A null result means more data is expected. A non-null result means the file is
                // finished, whether it succeeded or failed.
                final RestoreResult result = restoreHandler.restoreBackupData(backupData);

                // Restore was completed
                if(result != null) {

                    restoreHandler.close();

                    final File restoreOutputFile = restoreHandler.getRestoreOutputFile();
                    log.trace("restoreBackupData(): Restore done, targetId={}, restoreOutputFile={}", getTargetId(), restoreOutputFile);

                    if(result.isOk()) {
                        fileRestoreDone(restoreHandler.getSecureFileVersion());
                    } else {
                        fileRestoreFailed(restoreHandler.getSecureFileVersion(), result);
                    }

                    // See if it is a ResourceFile, in which case we need to make sure the deffered restore stuff gets
                    // applied - RestoreEnv just keeps track of that - what resource files have deferred restore metadata
                    if(restoreOutputFile instanceof ResourceFile) {
                        MetadataItem last = restoreEnv.getLastDeferredRestoreMetadata((ResourceFile)restoreOutputFile);
                        if(last != null) {
                            RestoreHandler.applyMetadata(restoreJob, last);
                        }
                    }
                }
            }
        }
    }

    /**
     * A restore is being started
     */
    public void restoreStarted() {
        log.trace("{}, idPair={}", msg("restoreStarted"), getIdPair());

        final RestoreJob restoreJob = restoreControl.getRestoreJob();
        if(restoreJob != null) {
            restoreControl.setRestoreEnv(new RestoreEnv(this, getManifestMgr(), null));
            super.restoreStarted(restoreJob);
        } else { // Should not be here!
            log.warn(msg("RESTORE JOB MISSING in restoreStarted()!"));
        }
    }

    /**
     * A restore was stopped
     */
    public void restoreStopped(final boolean completed, final boolean error, final long sessionTimestamp) {
        final RestoreJob job = restoreControl.getRestoreJob();
        // Not running...or restore session has been changed...
        if(job == null || job.getSessionTimestamp() != sessionTimestamp) {
            // no job to stop, or the ui stopped and started restores again - either way...skip this command
        } else {
            log.trace("{}, {}", msg("restoreStopped"), getIdPair());

            // Make sure any deferred restore tasks are finished
            restoreControl.applyRemainingDeferredRestoreMetadata(job);

            // Clear restore env & stats and update UI
            final RestoreStats rs = getRemoteRestoreStats();

            job.setCompleted(completed, rs.getProblemCount(), rs.getFailedChecksumCount());
            // Only an error stop delays the job's resume time.
            if(error) {
                log.info("Remote restore stopped due to error, delaying resume time by 1 hour");
                job.setErrorDelay();
            }
            super.restoreStopped(job);
            // The environment is closed and the job cleared last, after the stats have been copied
            // into the job.
            restoreControl.closeRestoreEnv();
            clearRestoreJob();
        }
    }

    public void restoreNotReady() {
        log.trace("{}, {}", msg("restoreNotReady"), getIdPair());

        final RestoreJob restoreJob = restoreControl.getRestoreJob();
        if(restoreJob != null) {
            // The resume time is delayed, and the stop is treated as neither completed nor an
            // error.
            restoreJob.setErrorDelay();
            restoreStopped(false, false, restoreJob.getSessionTimestamp());
        }
    }

    /**
     * Restore of the file is done. The specified secure file version is recorded as the last restored file
     */
    @Override
    public void fileRestoreDone(final SecureFileVersion secureFileVersion) {

        final RestoreJob restoreJob = restoreControl.getRestoreJob();

        if(restoreJob != null && getRemoteRestoreStats() != null) {

            super.fileRestoreDone(secureFileVersion);

            // Update restore state
            restoreJob.setNumBytesRestored(getRemoteRestoreStats().getNumBytesRestored());
            restoreJob.setNumFilesRestored(getRemoteRestoreStats().getNumFilesRestored());
            IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreDone");
            sendEvent(new FileRestoreDoneEvent(this, fileVersion));

            // Clean up
            restoreControl.closeRestoreHandler();
            restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());

        } else {
            log.debug(msg("The restore instructions have been cleared...skipping - " + secureFileVersion));
        }
    }

    private boolean isLocal(final long sourceId) {
        // Queries are answered from the local manifest for a child, a source id of 0, or this
        // client's own source id. All others go to the remote side.
        return isChild() || sourceId == 0 || sourceId == getSourceId();
    }

    // --- QUERY / SEARCH --------------------------------------------------------------

    /**
     * Get children file versions
     */
    public void getChildrenFileVersions(final BackupQueryData backupQueryData) throws IOException {
        log.trace("getChildrenFileVersions(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);

        if(isLocal(backupQueryData.getSourceId())) {

            ClientManifest2 manifest = getManifestMgr().openManifest();
            try {
                FileVersionSetBatch batch = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(),backupQueryData.getBatchSize());
                SecureFileVersionSet set = manifest.getChildrenFileVersions(backupQueryData.getFileId(), backupQueryData.getTimestamp(),
                        backupQueryData.isIncludeDeleted(),batch);
                sendEvent(new ChildrenFileVersionsEvent(this,backupQueryData,set,batch.isDone()));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }

        } else {
            // Send a message to get the stuff
            try {
                sendMessage(new GetChildrenFileVersionsMessage2(backupQueryData));
            } catch(final MessageException me) {
                backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_CONNECTED);
                logAndClose("Unable to send get children file versions - not connected", me);
            } catch(final Throwable e) {
                logAndClose("Exception sending get children file versions!", e);
            }
        }
    }

    /**
     * Gets all versions of the file the specifed file id
     */
    public void getAllVersions(final BackupQueryData backupQueryData) throws IOException {
        log.trace("getAllVersions(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);

        if(isLocal(backupQueryData.getSourceId())) {

            ClientManifest2 manifest = getManifestMgr().openManifest();
            try {
                VersionSet versionSet = manifest.getVersionSet(backupQueryData.getFileId());
                sendEvent(new AllVersionsEvent(this, backupQueryData, versionSet));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }

        } else {
            // Send a message to get the versions
            try {
                sendMessage(new GetAllVersionsMessage(backupQueryData));
            } catch(final Throwable e) {
                logAndClose("Exception sending get all versions!", e);
            }
        }
    }

    /**
     * Search for file versions that match the specified regular expression
     *
     * @throws CryptoException
     */
    public void searchFileVersions(final BackupQueryData backupQueryData, final String searchRegex,
    		final boolean fileNameOnly, final BackupCiphers ciphers,  final FileVersionSetBatch batch) throws IOException, CryptoException {
        log.trace("searchFileVersions(): idPair={}, searchRegex={}, backupQueryData={}", getIdPair(), searchRegex, backupQueryData);

        long sourceId = backupQueryData.getSourceId();

        if(isLocal(sourceId)) {

            final ClientManifest2 manifest = getManifestMgr().openManifest();
            try {

                final SecureFileVersionSet fileVersionSet = manifest.searchForFileVersions(
                		searchRegex, fileNameOnly, backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(),ciphers,batch);
                sendEvent(new SearchFileVersionsEvent(this, backupQueryData, fileVersionSet, batch.isDone()));

            } finally {
                getManifestMgr().closeManifest(manifest);
            }

        } else {
            // Get path manifest, if necessary
            try {

                RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
                // The criteria are stored on the shared per-source entry, so a rebuild finishes
                // the most recent search made for that source.
                relatedFiles.setCritiera(backupQueryData, searchRegex, fileNameOnly);
                SecureBackupFilePaths relatedPaths = relatedFiles.getPaths();

                // search with related paths
                if(relatedPaths.isCurrent()) {
                    searchRelatedSourceFiles(relatedFiles,batch);
                }
                // Ask remote client for related source paths
                else {
                    rebuildRelatedSourceFiles(relatedFiles);
                }

            } catch(final MessageException me) {
                backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_CONNECTED);
                logAndClose("Unable to search file versions - not connected", me);
            } catch(final Throwable e) {
                logAndClose("Exception in search file versions!", e);
            }
        }
    }

    private void searchRelatedSourceFiles(final RelatedSourceFiles relatedFiles, final FileVersionSetBatch batch) throws Exception {
        final BackupQueryData backupQueryData = relatedFiles.getBackupQueryData();
        final String searchRegex = relatedFiles.getSearchRegex();
        final boolean fileNameOnly = relatedFiles.isFileNameOnly();
        // When no criteria have been stored, as with a rebuild not started by a search, nothing is
        // searched.
        if(backupQueryData == null || searchRegex == null) return;

        final SecureBackupFilePaths paths = relatedFiles.getPaths();
        final BackupManager bm = getBackupManager();
        BackupCiphers ciphers = bm.getBackupCiphers();
        if(ciphers != null) {
	        try {
	            paths.open();
	            Collection<FileId> fileIds = paths.getFileIdsBySourcePath(searchRegex, fileNameOnly,ciphers,batch);
	            // An empty match is answered with an empty, done result without a round trip to
	            // the remote side.
	            if(fileIds.size() > 0) {
	                sendMessage(new SearchFileVersionsMessage2(backupQueryData,fileIds,batch.isDone()));
	            } else {
	                // Empty result, return an empty set right away
	                sendEvent(new SearchFileVersionsEvent(this, backupQueryData, new SecureFileVersionSet(),true));
	            }
	        } finally {
	            paths.close();
	        }
        } else {
        	log.warn(msg("Data key MISSING when searching related source files! "+backupQueryData+", searchRegex="+searchRegex));
        }
    }

    private void rebuildRelatedSourceFiles(final RelatedSourceFiles relatedFiles) throws Exception {
        final long sourceId = relatedFiles.getSourceId();

        final SecureBackupFilePaths paths = relatedFiles.getPaths();
        try {
            paths.open();
            // Any old paths are cleared before the request, so the rebuilt file holds only the
            // paths that arrive in reply.
            paths.clear();
            sendMessage(new GetRelatedPathsMessage(sourceId));
        } finally {
            paths.close();
        }
    }

    /**
     * Attempt to fetch either the real contents of the file, or the latest version in the specified timestamp, not
     * wrapped
     */
    public void getFileContents(final BackupQueryData backupQueryData) throws MessageException {
        log.trace("getFileContents(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);

        if(isLocal(backupQueryData.getSourceId())) {
            getLocalFileContents(backupQueryData);
        } else {
            // Handled by target
            sendMessage(new GetFileContentsMessage(backupQueryData));
        }
    }

    /**
     * Gets local file contents
     */
    private void getLocalFileContents(final BackupQueryData backupQueryData) {

        // Only process one source file contents at a time per target / query
        if(FileContentsThread.isProcessing(backupQueryData)) {
            return;
        }
        final BackupClient self = this;
        final FileContentsThread thread = new FileContentsThread(backupQueryData) {

            @Override
            protected void sendResults(final FileContents contents) {
                self.sendEvent(new FileContentsEvent(self, backupQueryData, contents));
            }

            @Override
            protected FileContents countFileContents() throws IOException {
                ClientManifest2 manifest = self.getManifestMgr().openManifest();
                try {
                    return manifest.getFileContents(backupQueryData.getFileId(), backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), this);
                } finally {
                    self.getManifestMgr().closeManifest(manifest);
                }
            }
        };
        thread.start();
    }

    /**
     * Delegates to the backup queue
     */
    public void addBackupFileTodoSet(final Long backupSetId, final FileTodoSet anotherFileTodoSet) throws IOException {
        // Stop backup while adding as we don't want threading issues
        stopBackup(BackupStopCode.NORMAL);
        backupQueue.addBackupFileTodoSet(backupSetId, anotherFileTodoSet);
        // Last backup times are cleared only when a non-null set was actually added.
        if(anotherFileTodoSet != null) {
            clearLastBackupTimes(backupSetId);
        }
        sendStatsChangedEvent();
    }

    /**
     * Delegates to the backup queue
     */
    public void deleteBackupFileTodoSet(final Long backupSetId) {
        // Stop backup while deleting as we don't want threading issues
        stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
        backupQueue.deleteBackupFileTodoSet(backupSetId);
        sendStatsChangedEvent();
    }

    public void clearFileTodos(final Long backupSetId) {
        stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
        backupQueue.clearFileTodos(backupSetId);
        sendStatsChangedEvent();
    }

    @Override
    public boolean setOutOfSpace(final OutOfSpaceStats stats) {
        boolean changed = super.setOutOfSpace(stats);
        // Any non-null out-of-space state stops the current backup. Clearing it does not restart
        // one.
        if(stats != null) {
            // stop any current backup for this device
            stopBackup(BackupStopCode.TARGET_OUT_OF_SPACE);
        }
        return changed;
    }

    /**
     * Sets statistics about the backup as the remote server side understands it
     */
    public void setRemoteBackupStats(final BackupStats remoteStats) {
        log.debug("REMOTE TARGET STATS:: " + remoteStats);

        // Remote manifest size
        long remoteManifestSize = remoteStats.getManifestSize();
        getStats().setRemoteManifestSize(remoteManifestSize);
        BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
        if(props != null) {
            try {
                props.setRemoteManifestSize(remoteManifestSize).store();
            } catch(IOException e) {
                log.warn("Exception storing props: backupId={}", getBackupId(), e);
            }
        }

        sendStatsChangedEvent(); // Ensure update
    }

    @Override
    public void performPeriodicCheck() {
        final BackupClientStats stats = getStats();

        // Periodic calls
        if(isUsingForBackup() && isConnected()) {
            // check for authorized backup and if all files are backed up
            ILicense lic = getBackupManager().getLicense();
            if(lic.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
                boolean valid = true;
                if(isHosted() && !lic.isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
                    valid = false;
                }
                if(valid) {
                    int numFilesBackedUp = stats.getNumFilesBackedUp();
                    int numRemainingFilesToBackup = stats.getOverallUsageStats().getNumRemainingFilesToBackup();
                    if(numFilesBackedUp > 0 && numRemainingFilesToBackup == 0) {
                        // Usage is resent only after six hours of idle time, and only when files
                        // have been backed up and none remain. All sets are then marked as
                        // completed with the current time.
                        long duration = System.currentTimeMillis() - backupUsageTime;
                        if(duration >= BACKUP_USAGE_SND_DELAY) {
                            // send usage stats for all backup sets
                            log.info(msg("Periodic check: Nothing to do, indicate backup activity for all sets - stats=" + stats));
                            Collection<Long> setIds = new ArrayList<Long>();
                            for(FileTodoStats set : stats.getAllFileTodoStats()) {
                                setIds.add(set.getBackupSetId());
                            }
                            updateAndSendBackupUsageStats(true, true, setIds.toArray(new Long[setIds.size()]));
                        }
                    }
                }
            }
        }

        if(stats.isOutOfSpace()) {
            // Just check target capacity every hour or so
            final long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
            // Capacity is rechecked after 3,600,000 ms, which is one hour, by clearing the
            // out-of-space state and requesting validation. Authority quotas are left alone.
            if(duration >= 3600000L) {
                // Only flag as validation-needed if no capacity caused by client-side (authority) quota reached.
                final OutOfSpaceStats oss = stats.getOutOfSpace();
                if(oss == null || !oss.isAuthorityDrivenQuota()) {
                    // Clear out of space flags and set validation needed, see if there is capacity now
                    setOutOfSpace(null);
                    setValidationNeeded(true);
                }
            }
        }

        // Send readiness check if greater than the delay from last backup ready check
        if(isConnected()) {
            final long duration = System.currentTimeMillis() - getReadyCheckTime();
            // 21,600,000 ms is six hours between readiness checks.
            final boolean expired = duration > 21600000L;
            if(expired) {
                sendBackupReadyCheck();
            }
        }

        super.performPeriodicCheck();
    }

    /**
     * Sends a backup readiness check to the remote side
     */
    public void sendBackupReadyCheck() {
        try {
            boolean ready = isBackupReady();
            BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
            log.info(msg("Sending backup readiness check - ready=" + ready + ", notReadyCode=" + notReadyCode));
            sendMessage(new BackupReadyCheckMessage(notReadyCode));
            // The check time is updated only after a successful send. A failed send closes the
            // session.
            setReadyCheckTime();
        } catch(final MessageException e) {
            DebugException d = new DebugException(msg("Exception sending backup readiness check! Closing..." + e), e);
            log.warn(d.getMessage(), d);
            closeSession();
        }
    }

    /**
     * Determines if this client is available for further action. If not, output as to why...
     */
    public boolean isAvailable(StringBuilder b, boolean restore) {
        boolean available = true;
        String reason = null;

        RestoreJob job = getRestoreJob();

        // The checks run in priority order, and the first failing one supplies the reason.
        if(restore && job == null) {
            reason = "no restore job";
            available = false;
        } else if(!isConnected()) { // Not connected
            reason = "not connected";
            available = false;
        } else if(!restore && isBlacklisted()) { // Blacklist only checked for backup
            reason = "blacklisted";
            available = false;
        } else if(!isAuthorized()) { // Not authorized to talk...
            reason = "not authorized";
            available = false;
        } else if(isRemoteRestoring()) { // If someone is restoring from the client
            reason = "restoring";
            available = false;
        } else {

            // Restoring another source's archive relaxes the not-ready rules and skips the cache
            // and validation checks below.
            boolean restoringRelated = restore && job.getSourceId() != getSourceId();
            // Some not-ready codes still allow a restore
            if(!isBackupReady()) {

                BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();

                if(notReadyCode != null) { // Not ready error
                    boolean thisComputer = isThisComputer();
                    boolean ok = BackupNotReadyRules.isOkForRestore(notReadyCode,restoringRelated,thisComputer);
                    if(!ok) {
                        reason = notReadyCode.toString();
                        available = false;
                    }

                } else {
                    // this should never happen...
                    reason = "UNKNOWN";
                    available = false;
                }

                if(!restoringRelated) {

                    if(isCacheBeingMaintained()) { // Currently working on cache
                        reason = "cacheBeingMaintained";
                        available = false;
                    } else if(isValidating() || isValidationNeeded()) { // Currently validain' during manifest initialization phase
                        reason = "validating";
                        available = false;
                    }
                }

            }
        }

        if(!available && b != null) {
            // The reason is written to the builder only when the client is unavailable and a
            // builder was given.
            b.append(MessageFormat.format("    SKIP " + (restore ? "RESTORE " : "") + "({0}) - target={1,number,#}\n", reason, getTargetId()));
        }

        return available;
    }

    // --- OBJECT METHODS --------------------------------------------------------------

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(super.toString());
        if(authority) sb.append(", authority=t");
        sb.append(", hosted=").append(Bool.toChar(hosted));
        if(isHostedCloud()) sb.append(", hostedCloud=").append(Bool.toChar(true));
        sb.append(", replacing=").append(Bool.toChar(replacing.get()));
        sb.append(", selectedForBackup=").append(Bool.toChar(selectedForBackup));
        sb.append(", selectedForRestore=").append(Bool.toChar(selectedForRestore));
        sb.append(", validationNeeded=").append(Bool.toChar(validationNeeded));
        sb.append(", backupUsageTime=").append(Time.getTimeString(backupUsageTime));
        sb.append(", restoreControl=").append(restoreControl);
        sb.append(", cacheMaintenanceState=").append(cacheMaintenanceState);
        sb.append(", ").append(backupQueue);
        sb.append(" ]");
        return sb.toString();
    }

    // --- RELATED SOURCE FILES --------------------------------------------------------------

    /**
     * Returns manifest of related source paths file, or null if it could not be created
     */
    private RelatedSourceFiles getRelatedSourceFiles(final long sourceId) {
        synchronized(relatedSourceFiles) {
            // Access to this map is synchronized on the map itself. If creating an entry fails,
            // the method returns null, and the caller's use of it then fails inside its exception
            // handler.
            final Long key = new Long(sourceId);
            RelatedSourceFiles related = relatedSourceFiles.get(key);
            if(related == null) {
                try {
                    related = new RelatedSourceFiles(sourceId);
                    relatedSourceFiles.put(key, related);
                } catch(final Exception e) { // Debug exception, just log...
                    DebugException d = new DebugException("Exception adding related backup file paths file " + e + ", " + this, e);
                    log.warn(d.getMessage(), d);
                }
            }
            return related;
        }
    }

    /**
     * Closes all related backup file paths
     */
    private void closeRelatedBackupFilePaths() {
        synchronized(relatedSourceFiles) {
            for(RelatedSourceFiles related : relatedSourceFiles.values()) {
                related.getPaths().close();
            }
        }
    }

    public void buildRelatedPathsFile(final long sourceId, final Collection<BackupFilePathData> data, final boolean done) {
        try {
            RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);

            SecureBackupFilePaths paths = relatedFiles.getPaths();
            paths.open();
            for(BackupFilePathData pathData : data) {
                paths.writePathData(pathData);
            }
            if(done) {
                // Find matching paths (send to event)
                FileVersionSetBatch batch = new FileVersionSetBatch(null, Integer.MAX_VALUE); // just do it all
                searchRelatedSourceFiles(relatedFiles,batch);
                paths.setCreatedTimestamp(System.currentTimeMillis());
            }

        } catch(final Throwable e) {
            logAndClose("Exception in building related paths file / search!", e);
        }
    }

    private class RelatedSourceFiles {

        private final long              sourceId;
        private final SecureBackupFilePaths paths;
        private BackupQueryData         backupQueryData;
        private String                  searchRegex;
        private boolean					fileNameOnly;

        public RelatedSourceFiles(final long sourceId) throws IOException {
            this.sourceId = sourceId;
            // Each source gets its own paths file in the manifest directory, named with the source
            // id.
            final String relatedPath = getManifestMgr().getManifestPath("cpsbfp." + sourceId);
            FileUtility.ensurePath(relatedPath);
            paths = new SecureBackupFilePaths(relatedPath);
        }

        public BackupQueryData getBackupQueryData() {
            return backupQueryData;
        }

        public String getSearchRegex() {
            return searchRegex;
        }

        public void setCritiera(final BackupQueryData backupQueryData, final String searchRegex, final boolean fileNameOnly) {
            this.backupQueryData = backupQueryData;
            this.searchRegex = searchRegex;
            this.fileNameOnly = fileNameOnly;
        }

        public long getSourceId() {
            return sourceId;
        }

        public SecureBackupFilePaths getPaths() {
            return paths;
        }

        public boolean isFileNameOnly() {
        	return fileNameOnly;
        }
   }
}
