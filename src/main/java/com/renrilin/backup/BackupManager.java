/*
 * Coordinates the backup side of a node: it holds the backup-set manager, the backup selector, the
 * root paths and the cipher state built from the data key, and keeps one BackupClient per target
 * among the inherited entities. setUp registers three volume handlers, applies the data key,
 * creates a client for each target identity, and then starts the set manager and the selector;
 * tearDown undoes these steps in roughly reverse order. Most lifecycle changes, license changes
 * and events end in wakeupSelector, which hands a WakeupCode to the selector so it can reconsider
 * which backups to run. Changes to backup-set configuration do not act directly; they mark every
 * client as needing validation and wake the selector once. The cipher field is shared by all
 * clients and is only replaced after every client's backup has been stopped.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.BackupSetDestinationsChangedEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.BackupSetRetentionPolicyChangedEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.DetectionShouldScanEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.backup.ManifestCreatedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ErrorRescanEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.manifest.StopScanEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.ClientManifestManager;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.ManifestVolumeHandler;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.BackupSetsManager;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.backup.selector.BackupSelector;
import com.renrilin.crypto.MD5Value;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.os.RootPaths;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Abstract base that also receives its own events through the listener field, since it implements
 * IBackupListener and handleEvent is overloaded per event type. Subclasses must supply cipher
 * codes, the pause, busy and battery checks, next-backup timestamps, watcher-unavailable handling
 * and handling of DetectionShouldScanEvent.
 */
public abstract class BackupManager extends TargetBackupManager implements IBackupListener {

    private static final Logger log = LoggerFactory.getLogger(BackupManager.class);

    // set in the constructor:
    private final BackupSetsManager backupSetsManager;

    /**
     * Receives every wakeup code and the requested-target hints; it is started in setUp and is the
     * first thing stopped in tearDown.
     */
    private final BackupSelector backupSelector;

    /**
     * Registered as a volume-watcher handler in setUp and removed in tearDown, alongside the set
     * manager and manifest handler.
     */
    private final RootPaths roots;

    /**
     * Null means no data key is set, so hasDataKey and getDataKey both derive from this field; a
     * key change replaces the whole object rather than updating it.
     */
    private BackupCiphers backupCiphers;

    // listener:
    protected final IListener listener = new Listener(this);

    /**
     * Unlike the other helpers this is created in setUp, not in the constructor, so it stays null
     * until setUp runs.
     */
    private ManifestVolumeHandler manifestVolumeHandler;

    // ---------------------------------------------------------------------------------------------------------------
    // Constructors

    protected BackupManager(BackupManagerContext context) {
        super(context);
        this.roots = new RootPaths();
        // The set manager and the selector both receive this manager while it is still being
        // constructed; neither is started until setUp.
        this.backupSetsManager = new BackupSetsManager(this);
        this.backupSelector = new BackupSelector(this);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Initialization/Destruction

    public final Class<? extends ManifestManager> getManifestManagerClass(BackupEntity backupEntity) {
        // Client entities get the client-specific manifest manager; every other entity type uses
        // whatever the superclass chooses.
        return backupEntity instanceof BackupClient ? ClientManifestManager.class
                : super.getManifestManagerClass(backupEntity);
    }

    /**
     * Order matters: the superclass is set up first, volume handlers are registered, the key is
     * applied, clients are created, and only then are the set manager and selector started, so the
     * selector's first wakeup already sees every client.
     */
    public void setUp(ILicense lic, Collection<IBackupIdentity> sourceIdentities,
            Collection<IBackupIdentity> targetIdentities, IBackupListener backupListener, DataKey dataKey) {
        super.setUp(lic, sourceIdentities, backupListener);
        this.manifestVolumeHandler = new ManifestVolumeHandler(this);
        super.getVolumeWatcher().addHandler(this.manifestVolumeHandler);
        super.getVolumeWatcher().addHandler(this.backupSetsManager);
        super.getVolumeWatcher().addHandler(this.roots);

        // Passing false for deletionConfirmed means targets are not sent a key-changed notice at
        // startup, while a key that differs from the null initial state still stops backups and
        // triggers client validation.
        setDataKey(dataKey, false, false);

        // A failure for one target is logged and skipped, so a single bad identity cannot stop the
        // rest of setUp.
        for (IBackupIdentity target : targetIdentities) {
            try {
                createBackupClient(target);
            } catch (BackupException e) {
                log.warn("Exception creating backup target! target={}, - e={}", target, e);
            }
        }

        // The set manager is set up before the selector starts and is started after it; the final
        // wakeup then lets the selector act on the new state.
        backupSetsManager.setUp();
        backupSelector.start(true);
        backupSetsManager.start();
        
        wakeupSelector(WakeupCode.SetUp);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Implement Methods

    public final void setDataKey(DataKey key, boolean deletionConfirmed, boolean forceValidateClients) {
        // Before setup the key is dropped, not stored, so a caller that sets a key too early must
        // call again once isSetUp reports true.
        if (!isSetUp()) {
            log.info("BackupManager is not setup when setting data key. keyChecksum={}, deletionConfirmed={}",
                    (key != null) ? key.getChecksum() : null, deletionConfirmed);
            return; // nothing to do
        }
        // The key counts as unchanged when both the old and the new key are null, or when both
        // exist and are equal; for example, no ciphers plus a non-null key gives same=false.
        boolean same = this.backupCiphers == null && key == null
                || this.backupCiphers != null && key != null && key.equals(this.backupCiphers.getDataKey());

        if (!same) {
            ByteArray oldKey = (this.backupCiphers != null) ? this.backupCiphers.getDataKey() : null;
            MD5Value oldKeyChecksum = (oldKey != null) ? oldKey.getChecksum() : null;
            MD5Value keyChecksum = (key != null) ? key.getChecksum() : null;

            log.info("Data key changed. oldKeyChecksum={}, keyChecksum={}", oldKeyChecksum, keyChecksum);
            // Backups are stopped before the ciphers are swapped, so no running backup continues
            // with ciphers built from the previous key.
            stopAllBackups(); // make sure all backups are stopped when the data key is changed

            // Clearing first means a null key leaves no ciphers at all, so hasDataKey turns false.
            this.backupCiphers = null;
            if (key != null) {
                this.backupCiphers = new BackupCiphers(key);
                // Only a confirmed change is pushed to the clients; otherwise the ciphers change
                // locally and the targets are not told.
                if (deletionConfirmed) {
                    log.info("DATA KEY CHANGED - DELETION CONFIRMED");
                    dataKeyChanged(keyChecksum); // notify all targets of the new key
                }
            }
        }
        // Validation runs on any change or when forced; for example, setting the same key with
        // forceValidateClients=true still flags every client and wakes the selector.
        if (!same || forceValidateClients) {
            validateClients();
        }
    }

    public final boolean hasDataKey() {
        return this.backupCiphers != null;
    }

    /**
     * Returns null when no key is set, because the key lives only inside the cipher object.
     */
    public final DataKey getDataKey() {
        return this.backupCiphers != null ? this.backupCiphers.getDataKey() : null;
    }

    public final BackupCiphers getBackupCiphers() {
        return this.backupCiphers;
    }

    public abstract com.renrilin.backup.BackupCiphers.CipherCode getFileCipherCode();

    public abstract com.renrilin.backup.BackupCiphers.CipherCode getBlockCipherCode();

    /**
     * The default returns null rather than an empty collection, so callers must handle null unless
     * a subclass overrides this.
     */
    protected Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceId, boolean includeSource) {
        return null;
    }

    /**
     * The default authorizes hosted restores for every source.
     */
    public boolean isHostedRestoreAuthorized(long sourceGuid) {
        return true;
    }

    /**
     * The default returns null for every job.
     */
    public IBackupIdentity validatePushRestoreJob(RestoreJob restoreJob) {
        return null;
    }

    public abstract boolean isSystemPaused();

    public abstract boolean isSystemBusy();

    public abstract boolean isBatteryBlocked();

    /**
     * The selector is stopped first so wakeups sent during shutdown start no new work; scheduled
     * files are flushed with a 2500L argument before the set manager is torn down.
     */
    public void tearDown() {
        log.trace("tearDown() called");

        backupSelector.stop();

        backupSetsManager.flushScheduledFiles(2500L);
        backupSetsManager.tearDown();

        // Stopping here also stops the set manager and sends usage stats; the handlers are removed
        // only after that, and the superclass is torn down last.
        stop();

        super.getVolumeWatcher().removeHandler(this.manifestVolumeHandler);
        super.getVolumeWatcher().removeHandler(this.backupSetsManager);
        super.getVolumeWatcher().removeHandler(this.roots);

        super.tearDown();
    }

    public final void setLicense(ILicense lic) {
        // The old license is read before replacement because the checks below compare old and new
        // permissions.
        ILicense oldLic = getLicense();
        super.setLicense(lic);

        backupSetsManager.checkPermissions(); // backup sets are affected by permissions

        // Permission comparisons are skipped when either license is null, which the existing note
        // ties to startup.
        if (oldLic != null && lic != null) { // not null, not startup
            boolean hasRealtime = lic.isAuthorized(C42PermissionBackup.Backup.REALTIME);
            boolean hadRealtime = oldLic.isAuthorized(C42PermissionBackup.Backup.REALTIME);

            if (hasRealtime != hadRealtime) {
                // next backup timestamps are affected by real time permissions
                List<BackupClient> targets = getBackupClients();
                for (BackupClient target : targets) {
                    for (FileTodoStats fts : target.getStats().getAllFileTodoStats()) {
                        target.setNextBackupTimestamp(fts.getBackupSetId(), "License changed");
                    }
                }
            }

            // Gaining the backup permission sends a ready check, but only from clients that are
            // both used for backup and connected; losing it sends nothing here.
            if (lic.isAuthorized(C42PermissionBackup.Backup.BACKUP)
                    && !oldLic.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
                log.info("Backup permission added during license change, perform backup ready check. " + lic);
                List<BackupClient> targets = getBackupClients();
                for (BackupClient target : targets) {
                    if (target.isUsingForBackup() && target.isConnected()) {
                        target.sendBackupReadyCheck();
                    }
                }
            }
        }

        // The selector is woken after every license change, even when no permission changed.
        wakeupSelector(WakeupCode.SetLicense);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // ILifecycle interface methods

    public void start() {
        // Calling start twice does not restart the superclass, but every call still wakes the
        // selector and sends usage stats.
        log.trace("start(): isStarted()={}", isStarted());
        if (!isStarted()) {
            super.start();
        }
        wakeupSelector(WakeupCode.StartBackupManager);
        sendAllBackupUsageStats();
    }

    public void stop() {
        log.trace("stop(), isStarted={}", isStarted());
        // The set manager is stopped even if the manager was not started, so stop is safe to call
        // from tearDown after an earlier stop.
        if (isStarted()) {
            super.stop();
        }
        getBackupSetsManager().stop();

        wakeupSelector(WakeupCode.StopBackupManager);
        sendAllBackupUsageStats();
    }

    /**
     * Each client refreshes and sends its own usage stats, so start and stop report state for
     * every target.
     */
    private void sendAllBackupUsageStats() {
        List<BackupClient> backupTargets = getBackupClients();
        for (BackupClient backupTarget : backupTargets) {
            backupTarget.updateAndSendBackupUsageStats(true, false);
        }
    }

    /**
     * Synchronized, and returns early when the state already matches, so repeated calls send no
     * wakeup. Enabling restarts the set manager; disabling leaves it to the selector and
     * superclass.
     */
    public synchronized void enableBackup(boolean enableBackup, BackupNotReadyCode notReadyCode) {
        if (isBackupEnabled() == enableBackup) {
            return;
        }
        super.enableBackup(enableBackup, notReadyCode);
        if (enableBackup) {
            getBackupSetsManager().start(); // in case it was stopped
        }
        wakeupSelector(enableBackup ? WakeupCode.EnableBackup : WakeupCode.DisableBackup);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Class methods

    /**
     * Wake up the selector, typically as the result of an event that has occurred.
     * 
     * @param wakeupCode The code identifying the event.
     */
    public void wakeupSelector(WakeupCode wakeupCode) {
        // Every state change in this class funnels through here; the selector decides what, if
        // anything, to run.
        backupSelector.wakeup(wakeupCode);
    }

    public final BackupSetsManager getBackupSetsManager() {
        return backupSetsManager;
    }

    public final RootPaths getRoots() {
        return roots;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // BackupClient methods

    /**
     * Returns the backup client for the specified target. If none exists yet, a new {@link BackupClient} is created
     * and added.
     * 
     * @param target The identity of the target.
     * 
     * @return The backup client for the specified target.
     * 
     * @throws BackupException If the backup client could not be created
     */
    public final BackupClient createBackupClient(IBackupIdentity target) throws BackupException {
        // The client's manifest lives under the cache path plus the target's guid, and the source
        // is always this node's own identity.
        log.trace("createBackupClient(): target={}", target);

        try {
            // Determine whether or not we need to create the target, if so,
            // do it synchronized.
            BackupClient backupTarget;
            IBackupIdentity source = getSelf();
            boolean isUsingForBackup = target.isTarget();
            boolean created = false;
            // Lookup and creation share the entities monitor, so two concurrent calls for the same
            // target produce one client and the second caller gets the first one's instance.
            synchronized (entitiesMonitor) {
                backupTarget = getBackupClient(source.getGuid(), target.getGuid());
                if (backupTarget == null) {
                    // For example, a cache path of /cache and target guid 42 gives /cache/42.
                    String manifestPath = getConfig().cachePath.getValue() + "/" + target.getGuid();
                    BackupEntityContext ctx = new BackupEntityContext(this, manifestPath, source, target);

                    // Whether the client is used for backup comes from the identity's isTarget
                    // flag at creation time.
                    backupTarget = new BackupClient(ctx, isUsingForBackup);

                    addBackupEntity(backupTarget);
                    created = true;
                    log.debug("Backup client created. backupTarget={}", backupTarget);
                }
            }

            // This should be done only after the backupTarget has been added above.
            if (created && backupTarget.isUsingForBackup()) {
                // This runs outside the monitor block and only for a newly created client that is
                // used for backup; an existing client is returned without reinitializing.
                backupTarget.getManifestMgr().initialize();
            }

            return backupTarget;
        } catch (Exception e) {
            // Every exception, including one from initialize, is wrapped; a client that failed
            // during initialize has already been added and stays in the entity list.
            throw new BackupException("Exception creating backup client! target=" + target + ", - e=" + e, e);
        }
    }

    public final boolean connectClient(long sourceGuid, long targetGuid, Session session) {
        log.trace("connectClient(): targetGuid={}, session={}", targetGuid, session);
        // Returns false and logs when no client exists for the pair, so the session is not
        // attached to anything.
        BackupClient backupTarget = getBackupClient(sourceGuid, targetGuid);
        if (backupTarget != null) {
            backupTarget.connect(session);
            return true;
        }
        log.warn("No backup client for targetGuid={}", targetGuid);
        return false;
    }

    public BackupClient authorizeClient(long sourceGuid, long targetGuid) {
        log.trace("authorizeTarget(): targetGuid={}", targetGuid);
        // Returns null when no client matches, after logging a warning.
        BackupClient backupTarget = getBackupClient(sourceGuid, targetGuid);
        if (backupTarget != null) {
            backupTarget.authorize();
        } else {
            log.warn("No backup target for targetGuid={}", targetGuid);
        }
        return backupTarget;
    }

    public final boolean disconnect(long uid, Session session) {
        // The selector is woken after every disconnect, whether or not anything was disconnected.
        boolean disconnected = super.disconnect(uid, session);
        wakeupSelector(WakeupCode.Disconnect);
        return disconnected;
    }

    protected String buildManifestPath(IBackupIdentity source) {
        // The config value is used only when the identity has no path, and it is then stored on
        // the identity so later calls skip the lookup; with neither set a DebugRuntimeException is
        // thrown.
        String manifestPath = source.getManifestPath();
        if (!LangUtils.hasValue(manifestPath)) {
            manifestPath = getConfig().manifestPath.getValue();
            if (!LangUtils.hasValue(manifestPath)) {
                throw new DebugRuntimeException("manifestPath is NULL! " + this);
            }
            source.setManifestPath(manifestPath);
        }
        // A child identity shares its parent's directory: with path /m and parent guid 7 the
        // result is /m/7.
        long pathGuid = source.isChild() ? source.getParentGuid().longValue() : source.getGuid();
        return manifestPath + "/" + pathGuid;
    }

    public abstract void watcherUnavailable();

    public final List<BackupClient> getBackupClients() {
        // Returns a new list holding only the client entities, so callers can iterate it while
        // clients are added or removed.
        List<BackupClient> copy = new ArrayList<BackupClient>(getEntities().size());
        for (BackupEntity entity : getEntities()) {
            if (entity instanceof BackupClient) {
                copy.add((BackupClient) entity);
            }
        }
        return copy;
    }

    public final boolean hasBackupTargetsBeingUsed() {
        List<BackupClient> backupTargets = getBackupClients();
        for (BackupClient backupTarget : backupTargets) {
            // Stops at the first client used for backup; no clients at all gives false.
            if (backupTarget.isUsingForBackup()) {
                return true;
            }
        }
        return false;
    }

    public final BackupClient getBackupClient(long targetId) {
        // Looks up the pair with this node's own guid as the source.
        return getBackupClient(getSelf().getGuid(), targetId);
    }

    protected BackupClient getBackupClient(long sourceGuid, long targetGuid) {
        BackupEntity trg = getBackupEntity(true, sourceGuid, targetGuid);
        // Returns null both when no entity exists and when the entity is not a client.
        return (trg != null && trg instanceof BackupClient) ? (BackupClient) trg : null;
    }

    public final void removeBackupClient(long targetGuid) {
        long sourceGuid = getSelf().getGuid();
        removeBackupClient(sourceGuid, targetGuid);
    }

    public final void removeBackupClient(long sourceId, long targetId) {
        // Backup sets are updated even when nothing was removed.
        if (removeBackupEntity(true, sourceId, targetId)) {
            log.debug("BackupClient removed! - targetId={}", targetId);
        }
        backupSetsManager.updateBackupSets(); // backup sets must be adjusted
    }

    public final void deleteBackupClient(BackupClient target) {
        // The id is read before deletion so it can still be logged afterward.
        long targetId = target.getRemoteId();
        if (deleteBackupEntity(target)) {
            log.debug("BackupTarget deleted! - targetId={}", targetId);
        }
        backupSetsManager.updateBackupSets(); // backup sets must be adjusted
    }

    public void setRequestedBackupTarget(BackupClient target, Long backupSetId) {
        // Only the target's id and the set id reach the selector; no wakeup is sent here.
        backupSelector.setRequestedTarget(target.getTargetId(), backupSetId);
    }

    public final void clearRequestedBackupTarget(BackupClient target, Long backupSetId) {
        backupSelector.clearRequestedTarget(target.getTargetId(), backupSetId);
    }

    public void handleBackupSetRemoved(Long backupSetId) {
        List<BackupClient> targets = getBackupClients();
        for (BackupClient target : targets) {
            // Only clients assigned to the removed set have their scheduled files for it deleted;
            // others are left untouched.
            boolean assignedToBackupSet = target.getStats().isAssignedToBackupSet(backupSetId);
            if (assignedToBackupSet) {
                // remove all scheduled files
                target.deleteBackupFileTodoSet(backupSetId);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Events

    @SuppressWarnings("unused")
    public void handleEvent(BackupConfig.Events.BackupSetsModifiedEvent event) {
        // Any change to backup-set configuration only flags clients for validation; the selector
        // does the actual work after its wakeup.
        validateClients();
    }

    public void handleEvent(BackupSetPathsChangedEvent event) {
        validateClients();
    }

    public void handleEvent(BackupSetRetentionPolicyChangedEvent event) {
        validateClients();
    }

    @SuppressWarnings("unused")
    public void handleEvent(BackupSetDestinationsChangedEvent event) {
        validateClients();
    }

    public void handleEvent(ManifestValidationDoneEvent event) {
        log.trace("ManifestValidationDoneEvent: backupEntity={}", event.getBackupEntity());
        // A finished validation wakes the selector, which may now start a backup that was waiting
        // on it.
        wakeupSelector(WakeupCode.ValidationDone);
    }

    @SuppressWarnings("unused")
    public void handleEvent(ManifestValidationFailedEvent event) {
        log.trace("ManifestValidationFailedEvent: backupEntity={}", event.getBackupEntity());
        // A failed validation starts a full rescan rather than a per-set one.
        getBackupSetsManager().rescan();
    }

    @SuppressWarnings("unused")
    public void handleEvent(StopScanEvent event) {
        log.trace("StopScanEvent: backupEntity={}", event.getBackupEntity());
        getBackupSetsManager().stopScanner();
    }

    public void handleEvent(RescanEvent event) {
        log.trace("RescanEvent: backupEntity={}", event.getBackupEntity());
        // Only the sets that back up to the event's destination are rescanned; a destination with
        // no sets gives an empty array.
        Set<Long> backupSetIds = getConfig().backupSets.getSetsForDestination(event.getTargetGuid());
        long delay = event.getDelayMs();
        if (delay > 0) {
            // The delay blocks the thread that delivers the event before the rescan is requested.
            ThreadUtils.delay(delay);
        }
        getBackupSetsManager().rescan(false, true, backupSetIds.toArray(new Long[backupSetIds.size()]));
    }

    public void handleEvent(ErrorRescanEvent event) {
        log.trace("ErrorRescanEvent: backupEntity={}, backupSetId={}", event.getBackupEntity(), event.getBackupSetId());

        // Only the set named in the event is rescanned.
        getBackupSetsManager().errorRescan(event.getBackupSetId());
    }

    public void handleEvent(BackupReadyEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.trace("BackupReadyEvent: backupEntity={}", backupEntity);
        wakeupSelector(WakeupCode.BackupReady);
    }

    public void handleEvent(BackupNotReadyEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.trace("BackupNotReadyEvent: backupEntity={}", backupEntity);
        wakeupSelector(WakeupCode.BackupNotReady);
    }

    public void handleEvent(UsingForBackupEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.trace("UsingForBackupEvent: backupEntity={}", backupEntity);
        // Non-client entities are ignored; backup sets are updated before the wakeup so the
        // selector sees the new assignment.
        if (backupEntity instanceof BackupClient) {
            WakeupCode wakeupCode;
            if (event.isUsing()) {
                wakeupCode = WakeupCode.UsingForBackup;
            } else {
                wakeupCode = WakeupCode.NotUsingForBackup;
            }
            backupSetsManager.updateBackupSets();
            wakeupSelector(wakeupCode);
        }
    }

    public void handleEvent(BackupStartedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.trace("BackupStarted: backupEntity={}", backupEntity);
        // Only client entities refresh the scheduled-file queue stats.
        if (backupEntity.isBackupClient()) {
            backupSetsManager.updateScheduledFileQueueStats();
        }
    }

    public void handleEvent(BackupStoppedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.trace("BackupStoppedEvent: backupEntity={}, stopReasonCode={}", backupEntity, event.getStopReasonCode());
        if (backupEntity.isBackupClient()) {
            backupSetsManager.updateScheduledFileQueueStats();
            // The requested-target hint survives an incomplete backup, so the selector can try the
            // same target again.
            if (event.isCompleted()) {
                // only clear the requested target if this was a complete backup
                clearRequestedBackupTarget((BackupClient) backupEntity, event.getBackupSetId());
            }
        }
        // The selector is woken for every stopped backup, client or not.
        wakeupSelector(WakeupCode.BackupStopped);
    }

    public abstract void handleEvent(DetectionShouldScanEvent event);

    @SuppressWarnings("unused")
    public void handleEvent(FileBackupDoneEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        IFileVersion fv = event.getFileVersion();
        // Only logs; no state changes on file completion.
        log.trace("FileBackupDoneEvent: {}, backupEntity={}", fv, backupEntity);
    }

    @SuppressWarnings("unused")
    public void handleEvent(FileRemoveDoneEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        IBackupFile backupFile = event.getBackupFile();
        log.trace("FileRemoveDoneEvent: {}, backupEntity={}", backupFile, backupEntity);
    }

    @SuppressWarnings("unused")
    public void handleEvent(RestoreStartedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.trace("RestoreStartedEvent: backupEntity={}", backupEntity);
    }

    @SuppressWarnings("unused")
    public void handleEvent(RestoreStoppedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        // Only logs and wakes the selector; the restore job's flags are read for the log.
        log.trace("RestoreStoppedEvent: completed={}, canceled={}, backupEntity={}", event.getRestoreJob()
                .isCompleted(), event.getRestoreJob().isCanceled(), backupEntity);
        wakeupSelector(WakeupCode.RestoreStopped);
    }

    public void handleEvent(FileRestoreDoneEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        IFileVersion fv = event.getFileVersion();
        log.trace("FileRestoreDoneEvent: {}, backupEntity={}", fv, backupEntity);
    }

    @SuppressWarnings("unused")
    public void handleEvent(FileRestoreFailedEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        IFileVersion fv = event.getFileVersion();
        log.trace("FileRestoreFailedEvent: {}, backupEntity={}", fv, backupEntity);
    }

    @SuppressWarnings("unused")
    public void handleEvent(ManifestCreatedEvent event) {
    }

    public void handleEvent(ArchiveMaintenanceEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.trace("ArchiveMaintenanceEvent: backupEntity={}", backupEntity);
        ArchiveMaintenanceStats stats = event.getStats();
        // The selector is woken only when stats are present and maintenance is no longer running;
        // null stats are ignored.
        if (stats != null && !stats.isRunning()) {
            wakeupSelector(WakeupCode.ArchiveMaintenance);
        }
    }

    public void handleEvent(CacheMaintenanceEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.trace("CacheMaintenanceEvent: backupEntity={}", backupEntity);
        ArchiveMaintenanceStats stats = event.getStats();
        if (stats != null && !stats.isRunning()) {
            // Same rule as archive maintenance, but with its own wakeup code.
            wakeupSelector(WakeupCode.CacheMaintenance);
        }
    }

    public void handleEvent(OutOfSpaceEvent event) {
        BackupEntity backupEntity = event.getBackupEntity();
        log.trace("OutOfSpaceEvent: backupEntity={}", backupEntity);
        // Running out of space only wakes the selector, which decides how to respond.
        wakeupSelector(WakeupCode.OutOfSpace);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Class methods

    private void stopAllBackups() {
        // Used when the data key changes; every client is stopped with the normal stop code.
        List<BackupClient> backupTargets = getBackupClients();
        for (BackupClient backupTarget : backupTargets) {
            backupTarget.stopBackup(BackupStopCode.NORMAL);
        }
    }

    /**
     * Every client is flagged first and the selector is woken once, so several config events in a
     * row do not each start separate work.
     */
    public final void validateClients() {
        List<BackupClient> backupTargets = getBackupClients();
        for (BackupClient backupTarget : backupTargets) {
            backupTarget.setValidationNeeded(true);
        }
        wakeupSelector(WakeupCode.ValidateTargets);
    }

    /**
     * Passes the new key's checksum to every client; called only for a confirmed, non-null key
     * change.
     */
    private void dataKeyChanged(MD5Value dataKeyChecksum) {
        List<BackupClient> backupTargets = getBackupClients();
        for (BackupClient backupTarget : backupTargets) {
            backupTarget.dataKeyChanged(dataKeyChecksum);
        }
    }

    /**
     * With real-time permission the retry delay is the set's backup frequency, at least one
     * minute; without it the delay is one day, and ten seconds is taken off either way.
     */
    public final long getFileRetryDelay(Long backupSetId, boolean hostedDestination) {
        long retryDelay;

        ILicense lic = getLicense();
        if (lic.isAuthorized(C42PermissionBackup.Backup.REALTIME)) {
            long backupChangesAfter = getConfig().backupSets.get(backupSetId).retentionPolicy.backupFrequency
                    .getValue().longValue();
            // For example, a 30000 ms frequency is raised to 60000 and returns 50000; without
            // real-time the result is 86390000.
            if (backupChangesAfter < 60000L) { // at least one minute
                backupChangesAfter = 60000L;
            }
            retryDelay = backupChangesAfter;
        } else {
            retryDelay = 86400000L; // wait a day between retries
        }
        // make the delay slightly shorter than the computed interval
        retryDelay = retryDelay - 10000L;
        return retryDelay;
    }

    public abstract long calculateNextBackupTimestamp(Long backupSetId, boolean remote);

    public final RetentionPolicy getRetentionPolicy(Long destinationGuid) {
        // The retention policy comes from the highest-priority set for the destination, and the
        // result is null when no set targets it.
        BackupSetConfig priority = getConfig().backupSets.getHighestPriorityBackupSet(destinationGuid);
        return priority != null ? priority.retentionPolicy.getVersionRetentionPolicy() : null;
    }

    public void log() {
        super.log();

        log.info("BackupManager.backupSelector=" + backupSelector);
        log.info("BackupManager.roots=" + roots);

        // The set manager writes its own state after the selector and roots.
        this.backupSetsManager.log();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Object methods

    public String toString() {
        // Appends only the superclass text and whether a key is set, so no key material reaches
        // the output.
        StringBuffer buffer = new StringBuffer();
        buffer.append("BackupManager[");
        buffer.append(super.toString());
        buffer.append(", hasDataKey=").append(hasDataKey());
        buffer.append("]");
        return buffer.toString();
    }
}
