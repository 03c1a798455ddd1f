/*
 * Abstract base for one side of a source/target backup pairing: it owns the manifest manager, the
 * network session and the per-connection state flags, and reports changes as events through the
 * TargetBackupManager. The constructor builds the manifest manager from BackupConfig and registers
 * this entity as its handler; connect() attaches a session, resets state and creates the sync
 * handler; disconnect(), logAndClose() and closeEntity() tear that state back down. Stats objects
 * live in the manifest manager, and the entity keeps them current as backups, restores,
 * validation, out-of-space and maintenance change. Dump, verify, diagnose and repair requests are
 * queued as inner work classes that open the manifest, act on it and close it in a finally block.
 */
package com.renrilin.backup;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.ManifestCreatedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.Serializer;
import com.renrilin.lang.Bool;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.Time;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generic over the stats type S, a manifest manager MM that produces S, and a sync handler SH.
 * Implementing IManifestManagerHandler lets the constructor pass this entity to the manifest
 * configuration, so the manager calls back into manifestDirCreated().
 */
public abstract class BackupEntity<S extends BackupStats, MM extends ManifestManager<S, ?, ?>, SH extends SyncHandler<?>>
		implements ManifestManager.IManifestManagerHandler {
    private static final Logger log = LoggerFactory.getLogger(BackupEntity.class);

    // 6 hours
    protected static final long READY_CHECK_CLIENT_DEFAULT_SND_DELAY = 21600000L;
    // 24 hours
    protected static final long READY_CHECK_SERVER_RCV_DELAY= 86400000L;

    /**
     * The values are ordered from nearest to farthest, and compareDistance() relies on that
     * numeric order (DIRECT 0 < LAN 1 < WAN 2).
     */
    public interface Distance {
        int DIRECT = 0;
        int LAN = 1;
        int WAN = 2;
    }

    /**
     * The relationship flags, the backup manager and the client/server role are fixed at
     * construction and never change for the life of the entity.
     */
    private final boolean sameOwner;
    private final boolean sameIdentity;
    private final boolean child;
    private final TargetBackupManager backupManager;

    /**
     * Null while disconnected. Methods copy it into a local before checking it, so the null check
     * and the later use see the same reference even if another thread clears the field in between.
     */
    private Session session;
    private final MM manifestMgr;
    private SH syncHandler;

    private boolean authorized;
    /**
     * Atomic so that setUsingForBackup() can use compareAndSet: exactly one caller observes a
     * given transition and sends the matching event.
     */
    private final AtomicBoolean usingForBackup = new AtomicBoolean(false);
    private boolean backupReady;
    private boolean backingUp;
    private RestoreStats remoteRestoreStats;
    private final RateChecker rateChecker;

    private boolean closing;
    private long connectTime;
    /**
     * Volatile because isValidating() reads it without a lock, while the synchronized
     * setValidating() writes it.
     */
    private volatile boolean validating;
    private long validateTime;

    private final boolean isBackupClient;
    
    /**
     * Set only through setKeepBlockState(), which logs every change. reset() puts it back to 0.
     */
    private byte keepBlockState = 0;
    
    /**
     * setOutOfSpace() sets this to 0 whenever the out-of-space state flips, so maintenance checks
     * that compare against it run immediately.
     */
    private long lastShouldRunMaintenanceTimestamp;
    
    /**
     * Builds an instance whose final collaborators (backupManager, manifestMgr, rateChecker) are
     * null and whose flags are all false.
     */
    protected BackupEntity() {
        this.sameOwner = false;
        this.sameIdentity = false;
        this.child = false;
        this.backupManager = null;
        this.manifestMgr = null;
        this.rateChecker = null;
        this.isBackupClient = false;
    }

    /**
     * Stamped by connect() through setReadyCheckTime() and set back to 0 by reset().
     */
    private long readyCheckTime;

    /**
     * Creates a new manifest manager for the given manifest path.
     *
     * @param context
     */
    protected BackupEntity(BackupEntityContext context, boolean usingForBackup) {
        // Relationship flags are derived once from the two identities. child is true when either
        // side reports isChild(), and isThisComputer() combines it with sameIdentity.
        IBackupIdentity source = context.getSource();
        IBackupIdentity target = context.getTarget();
        sameIdentity = (source.getGuid() == target.getGuid());
        sameOwner = (source.getUserId() == target.getUserId());
        child = (source.isChild() || target.isChild());

        backupManager = context.getBackupManager();
        // The role is decided by runtime type, so any BackupClient subclass takes the client
        // paths: soft delete stays off, getRemoteId() returns the target, and log prefixes use
        // "BC[".
        isBackupClient = BackupClient.class.isInstance(this);

        BackupConfig bc = backupManager.getConfig();
        boolean softDeleteOfFiles = false;
        String manifestPath = context.getManifestPath();
        // Soft delete is read from config only for non-client entities; a client always passes
        // false into the manifest configuration.
        if (!isBackupClient) {
            softDeleteOfFiles = bc.softDeleteOfFiles.getValue();
            if (softDeleteOfFiles) {
                log.info("Soft delete of files ENABLED");
            }
        }
        long blockArchiveDataFileSize = bc.blockArchiveDataFileSize.getValue();
		// All manifest tuning comes from BackupConfig. The handler is set to this, so manifest
		// directory creation is reported back through manifestDirCreated().
		ManifestConfiguration config = new ManifestConfiguration(
        		backupManager.getManifestManagerClass(this),
        		manifestPath,
        		source.getGuid(), target.getGuid(),
        		isBackupClient,
        		softDeleteOfFiles,
        		blockArchiveDataFileSize);
        config.setWeakCacheLoadFactor(bc.weakBlockCacheLoadFactor.getValue().floatValue());
        config.setStrongCacheLoadFactor(bc.strongBlockCacheLoadFactor.getValue().floatValue());
        config.setStrongCacheMaxSize(bc.strongBlockCacheMaxSize.getValue());
        config.setVerifyBlocksLoadFactor(bc.verifyBlocksLoadFactor.getValue().floatValue());
        config.setHandler(this);
        config.setUsingForBackup(usingForBackup);
        // getInstance returns a ManifestManager, so this is an unchecked cast to the subclass's
        // manager type MM.
        manifestMgr = (MM) ManifestManager.getInstance(config);
        manifestMgr.setNewManifestPath(manifestPath);
        this.usingForBackup.set(usingForBackup);
        // Must come after manifestMgr is assigned, because resetRestoreStats() reads getSourceId()
        // and getTargetId() from the manifest manager.
        resetRestoreStats();
        rateChecker = new RateChecker();


        // initialize stats
        this.getStats().setBackupSystemStarted(backupManager.isStarted());     

    }

    public boolean isBackupClient() {
        return isBackupClient;
    }

    public boolean isSameOwner() {
        return sameOwner;
    }

    public boolean isSameIdentity() {
        return sameIdentity;
    }

    public boolean isChild() {
        return child;
    }

    /**
     * True for a same-guid pairing or when either side is a child identity.
     */
    public boolean isThisComputer() {
        return isSameIdentity() || isChild();
    }

    /**
     * Replaces the RestoreStats object rather than clearing it, so a reference taken earlier keeps
     * the old counters.
     */
    private void resetRestoreStats() {
        this.remoteRestoreStats = new RestoreStats(getSourceId(), getTargetId(), isBackupClient());
    }

    /**
     * Clears per-connection state without touching the session field; connect() and disconnect()
     * set or clear that themselves. Backup readiness becomes NOT_AVAILABLE, the sync handler is
     * closed (the field still holds it until connect() replaces it), and the manifest manager is
     * released.
     */
    protected void reset() {
        authorized = false;
        setBackupReady(BackupNotReadyCode.NOT_AVAILABLE);
        setKeepBlockState((byte) 0, "reset()");
        closing = false;
        connectTime = 0L;
        readyCheckTime = 0L;
        setValidating(false);
        validateTime = 0L;
        
        closeSyncHandler();

        getManifestMgr().release();
    }

    /**
     * Attaches the given session to this entity, unless it is already closed.
     */
    void connect(Session session) {
        log.trace(getLogName() + ", connect, {}: session={}", getIdPair(), session);
        // A session that is already closed is ignored, and the entity keeps its previous session
        // and state.
        if (session.isClosed()) {
            log.warn(msg("connect() called but session is CLOSED " + session));
        } else {
            // reset() runs before the new session is stored, so the new connection starts
            // unauthorized and not ready. authorize() must then be called before sendMessage()
            // will work.
            reset();
            this.session = session;
            closing = false;
            connectTime = Time.getNowInMillis();
            setReadyCheckTime();
            closeSyncHandler();
            // initSyncHandler is called after the session, connect time and ready-check time are
            // set, so the new handler can read them.
            syncHandler = initSyncHandler((BackupEntity) this);
        }
    }

    /**
     * Creates the sync handler for a freshly connected session. It is called only from connect(),
     * after any previous handler has been closed.
     */
    abstract protected SH initSyncHandler(BackupEntity be);

    /**
     * Disconnects the entity.
     *
     * @param session either the Session to disconnect or null. If null, the
     *            session attribute isn't matched so the current session is always
     *            set to null regardless.
     * @return true if the session matched
     */
    public final boolean disconnect(Session session) {
        // Matching is done by session id, so a late disconnect from an older session leaves a
        // newer one alone. For example, if the current id is 7 and the passed id is 5, the method
        // warns and returns false without changing any state.
        Session mySession = this.session;
        if (session != null && mySession != null && session.getSessionId() != mySession.getSessionId()) {
            log.warn(msg("Session doesn't match during disconnect. disconnected session=" + session));
            return false;
        }
        // The session is cleared before reset() and the stats event, so listeners already see this
        // entity as disconnected.
        this.session = null;
        reset();
        sendStatsChangedEvent();
        log.info(msg("DISCONNECTED. " + (session != null ? session : "")));
        // The stack trace is built only when trace is enabled, even though it is logged at debug
        // level.
        if (log.isTraceEnabled()) { // NOLOG
            log.debug(msg("DISCONNECTED stack trace:"), new Exception()); // NOLOG
        }
        return true;
    }

    /**
     * With no session the entity counts as neither site-local nor direct, so getDistance() falls
     * back to WAN.
     */
    public boolean isSiteLocal() {
        Session session = this.getSession();
        if (session != null) {
            return session.isSiteLocal();
        } else {
            return false;
        }
    }

    public boolean isDirect() {
        Session session = this.getSession();
        if (session != null) {
            return session.isDirect();
        } else {
            return false;
        }
    }

    public boolean isNear() {
        return isDirect() || isSiteLocal();
    }

    public int getDistance() {
    	// Direct is checked first, so a session that is both direct and site-local reports DIRECT.
    	if (isDirect()) {
    		return Distance.DIRECT;
    	} else if (isSiteLocal()) {
    		return Distance.LAN;
    	}
    	return Distance.WAN;
    }
    
    /**
     * @return -1 if this distance is less than other distance
     */
    public int compareDistance(BackupEntity other) {
    	// Compares the Distance values numerically. For example, this LAN (1) against another WAN
    	// (2) gives -1, so sorting ascending puts the nearest entities first.
    	int td = getDistance();
    	int od = other.getDistance();
    	return ((td < od) ? -1 : ((td == od) ? 0 : 1));
    }
    
    public long getConnectTime() {
        return connectTime;
    }

    protected long getReadyCheckTime() {
        return readyCheckTime;
    }

    protected void setReadyCheckTime() {
        readyCheckTime = Time.getNowInMillis();
    }

    public boolean isValidating() {
        return validating;
    }

    /**
     * Synchronized so the flag and its copy in the stats object are updated together.
     */
    public synchronized void setValidating(boolean validating) {
        this.validating = validating;
        getStats().setValidating(validating);
    }

    public long getValidateTime() {
        return validateTime;
    }

    public void setValidateTime() {
        this.validateTime = Time.getNowInMillis();
    }
    
    /**
     * @return the lastShouldRunMaintenanceTimestamp
     */
	public long getLastShouldRunMaintenanceTimestamp() {
		return lastShouldRunMaintenanceTimestamp;
	}

	/**
	 * @param lastShouldVerifyTimestamp the lastShouldRunMaintenanceTimestamp to set
	 */
	public void setLastShouldRunMaintenanceTimestamp(long lastShouldVerifyTimestamp) {
		this.lastShouldRunMaintenanceTimestamp = lastShouldVerifyTimestamp;
	}

	/**
	 * Keeps the flag and the stats copy in step, as setValidating() does.
	 */
	private void setBackingUp(boolean backingUp) {
        this.backingUp = backingUp;
        getStats().setBackingUp(backingUp);
    }

    public void closeEntity() {
        log.trace(getLogName() + ", closeEntity, {}", getIdPair());
        // The session is closed only for direct connections. Otherwise disconnect(null) just drops
        // the reference and leaves the session open.
        if (isDirect()) {
            closeSession();
        }
        disconnect(null);
        manifestMgr.closeFiles();
        manifestMgr.release();
        log.debug(msg("closeEntity."));
    }

    public long dumpManifest(long dumpTimestamp, boolean includeDetails, boolean decryptFiles) {
        // Only queues the work and echoes the timestamp back; the dump runs later on the backup
        // work queue.
        getBackupManager().enqueueBackupWork(new DumpManifestWork(this,  dumpTimestamp, includeDetails, decryptFiles));
        return dumpTimestamp;
    }

    /**
     * Queues up the work to verify the block manifest.
     */
    public void verifyBlockManifest(boolean deep) {
        getBackupManager().enqueueBackupWork(new VerifyBlockManifestWork(this, deep));
    }

    /**
     * Queues up the work to diagnose the block manifest.
     */
    public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV) {
        getBackupManager().enqueueBackupWork(new DiagnoseBlockManifestWork(this, verifyChecksums, dumpToCSV));
    }

    /**
     * Queues up the work to repair the file manifest.
     */
    public void repairFileManifest() {
        getBackupManager().enqueueBackupWork(new RepairFileManifestWork(this));
    }

    public abstract void clearManifest();

    /**
     * @return true if this backup entity has an open session
     */
    public boolean isConnected() {
        Session s = session;
        return (s != null && !s.isClosed());
    }

    /**
     * @return true if the session is blacklisted
     */
    public boolean isBlacklisted() {
        Session s = session;
        return (s != null && s.isBlacklisted());
    }

    /**
     * @return true if connection is closing
     */
    public boolean isClosing() {
        return closing;
    }

    /**
     * @param notReadyCode null is allowed....means backup is ready
     */
    public void backupReady(BackupNotReadyCode notReadyCode) {
        // The argument is used only for the log line; the entity is marked ready whatever code is
        // passed.
        setBackupReady(null);
        log.info(msg("= Backup ready! (Previously not ready: " + notReadyCode + ") " + getStats()));
    }

    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        setBackupReady(notReadyCode);
        // Losing readiness also ends any validation in progress.
        setValidating(false);
        log.info(msg("= Backup NOT ready! " + getStats()));
    }

    /**
     * @param notReadyCode if this is null, then backup is ready
     */
    private void setBackupReady(BackupNotReadyCode notReadyCode) {
        // A null code means ready. The code itself goes into the stats so that the reason for not
        // being ready can be reported.
        this.backupReady = (notReadyCode == null);
        getStats().setBackupNotReadyCode(notReadyCode);
    }

    /**
     * @return true if connection is ready for backup
     */
    public boolean isBackupReady() {
        return backupReady;
    }

    /**
     * @return true if login was succesfull (backup entity is authorized on the backup server)
     */
    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Marks this entity as authorized (login was succesfull).
     */
    void authorize() {
        log.trace(getLogName() + ", authorize, {}", getIdPair());
        authorized = true;
    }

    /**
     * @return true if using for backup - manifest exists
     */
    public boolean isUsingForBackup() {
        return usingForBackup.get();
    }

    /**
     *
     * Return false if there was NO change (no EVENT was sent)
     *
     * @param usingForBackup
     * @param okToDeleteManifest
     * @return true if the usingForBackup state was changed
     */
    public boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        // atomically change usingForBackup state
        boolean changed = this.usingForBackup.compareAndSet(!usingForBackup, usingForBackup);
        if (changed) {
            if (usingForBackup) {
                log.info("Using for backup - " + getIdPair() + ", initializing manifest.");
                // The manifest is initialized before the event goes out when switching on.
                checkManifestInitialization();
            }

            // the event is sent before the manifest is deleted
            sendEventSynchronously(new UsingForBackupEvent(this, usingForBackup));

            // Re-reads the atomic flag rather than the parameter. The manifest is deleted only
            // when the flag is now false and the caller allows it; the out-of-space state is also
            // cleared because there is no manifest left.
            if (!this.usingForBackup.get() && okToDeleteManifest) {
                log.info("Not using for backup - " + getIdPair() + ", deleting manifest.");
                manifestMgr.delete();
                if (getStats().isOutOfSpace()) {
                    setOutOfSpace(null);
                }
            }
        }
        return changed;

    }

    /**
     * Checks for usingForBackup and if so, kicks off ManifestManager init
     *
     * @return
     */
    public boolean checkManifestInitialization() {
        // Returns the result of initialize() only when the entity is in use for backup; otherwise
        // it returns false without touching the manifest.
        if (isUsingForBackup()) {
            return manifestMgr.initialize();
        }
        return false;
    }

    public void performPeriodicCheck() {
        getManifestMgr().closeFilesIfUnused();
    }

    public void gatherRate() {
        rateChecker.gatherRate();
    }

    /**
     * @return stats object of the manifest manager of this backup entity.
     */
    public S getStats() {
        // Stats are owned by the manifest manager. After backupStopped() calls initStats(), later
        // calls here return whatever the manager now holds.
        return getManifestMgr().getStats();
    }

    protected void sendStatsChangedEvent() {
        sendEvent(new BackupStatsChangedEvent(this));
    }

    /**
     * @return remoteRestoreStats
     */
    public RestoreStats getRemoteRestoreStats() {
        return remoteRestoreStats;
    }

    // //////////////////////////
    // // EVENTS //////////////
    // //////////////////////////
    /**
     * @param event
     */
    public void sendEvent(IBackupEvent event) {
        // Delivery is delegated to the backup manager; setUsingForBackup() uses the synchronous
        // variant when ordering against the manifest delete matters.
        backupManager.sendEvent(event);
    }

    /**
     *
     * @param event
     */
    public void sendEventSynchronously(IBackupEvent event) {
        backupManager.sendEventSynchronously(event);
    }

    /**
     * @return session
     */
    public Session getSession() {
        return session;
    }

    /**
     * @return current session id
     */
    public long getSessionId() {
        // Returns 0 when there is no session. Taking a local copy means a concurrent disconnect
        // cannot cause a null dereference between the check and the call.
        Session mySession = session;
        return mySession != null ? mySession.getSessionId() : 0L;
    }

    /**
     * Closes session if one exists. Also sets the closing flag to
     * true - indicating that we are disconnecting.
     */
    public void closeSession() {
        log.trace(getLogName() + ", closeSession, {}", getIdPair());
        // closing is set before close() so isClosing() already reports true while the close is in
        // progress. The session field itself is cleared only by disconnect().
        Session mySession = session;
        if (mySession != null) {
            closing = true;
            mySession.close();
        }
    }

    /**
     * Logs the message and closes this backup entity.
     *
     * @param msg
     * @param t
     */
    public final void logAndClose(String msg, Throwable t) {
    	logAndClose(msg, t, false);
    }
 
    /**
     * Only warn with a stack trace if manifest IS initialized.
     * 
     * @param msg
     * @param t
     */
    public final void logAndCloseWithManifestCheck(String msg, Throwable t) {
    	logAndClose(msg, t, true);
    }
    
    private void logAndClose(String msg, Throwable t, boolean checkManifest) {
    	boolean initialized = false;
    	// Waits 100 ms before asking whether the manifest is initialized, giving other threads a
    	// chance to lock it first.
    	if (checkManifest) {
    		// give other threads a chance to lock manifest
    		try {Thread.sleep(100);} catch (InterruptedException ie) {}
    		initialized = getManifestMgr().isInitializedWithoutConfirming(); 
    	}
    	// Only the uninitialized-manifest case is logged without a trace. A MessageException is
    	// also logged without one; every other Throwable is wrapped in a DebugException so its
    	// stack trace is logged.
    	if (checkManifest && !initialized) {
    		// no stack trace on warn
            log.warn(msg(msg + " ...closing, e=" + t));
        } else {
        	if (t instanceof MessageException) {
                log.warn(msg("MessageException: " + msg + ", e=" + t));
        	} else {
        		DebugException d = new DebugException(msg(msg + " ...closing, e=" + t), t);
                log.warn(d.getMessage(), d);	
        	}
        }
       
        // Clears state, then closes the session and the manifest files. Unlike disconnect(), this
        // leaves the session reference set and sends no stats event.
        reset();
        closeSession();
        this.manifestMgr.closeFiles();
    }

    /**
     * @param message
     * @throws MessageException
     */
    public void sendMessage(IMessage message) throws MessageException {
        // if session is dead, could be NO writer/reader but we dont want code
        // assuming this can continue without an exception (better to be
        // consistent, exception always thrown)
        Session mySession = session;
        // Both a session and a prior authorize() call are required, and reset() clears authorized
        // on every connect and disconnect.
        if (mySession == null || !authorized) {
            String msg = msg("Attempting to send a message and BackupEntity is NOT connected or remote is NOT authorized! - message=" + message
                    + ", authorized=" + authorized + ", session=" + mySession);
            throw new MessageException(msg);
        }
        mySession.sendMessage(message);
    }

    /**
     * @return the backupManager
     */
    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    /**
     * @return the backupId
     */
    public BackupId getBackupId() {
        return manifestMgr.getBackupId();
    }

    public long getSourceId() {
        return manifestMgr.getSourceId();
    }

    public long getTargetId() {
        return manifestMgr.getTargetId();
    }

    public String getIdPair() {
        // This string is the id prefix in every log line built by msgShort().
        return getBackupId().toString();
    }

    public long getRemoteId() {
        // A client's remote side is the target; a server's remote side is the source.
        return (isBackupClient) ? getTargetId() : getSourceId();
    }

    /**
     * @return the manifestMgr
     */
    public MM getManifestMgr() {
        return manifestMgr;
    }

    protected SH getSyncHandler() {
        return syncHandler;
    }

    final protected void closeSyncHandler() {
        // The handler is closed but the field keeps it; connect() replaces it, and reset() may
        // call close() on it again.
        if (syncHandler != null) {
            syncHandler.close();
        }
    }

    /**
     * @return true if is validating, restoring or backing up
     */
    public boolean isInUse() {
        // An entity counts as in use while validating, backing up or serving a remote restore.
        return (isValidating() || isBackingUp() || isRemoteRestoring());
    }

    /**
     * @return true if is backing up
     */
    public boolean isBackingUp() {
        return backingUp;
    }

    /**
     *
     * @param backupSetId
     */
    public void backupStarted(Long backupSetId) {
        log.trace(getLogName() + ", backupStarted(), {}: backingUp={}", getIdPair(), backingUp);
        // The order is: mark backing up, log progress with the throttler info, sample the rate,
        // then send the subclass-built start event.
        setBackingUp(true);
        S stats = getStats();
        log.info(msg("== Backup STARTED! " + stats.toProgressString(backupSetId) + ", throttler=" + backupManager.getThrottler().getInfo()));
        gatherRate();
        sendEvent(getBackupStartedEvent(stats, backupSetId));
    }

    /**
     * @param stats
     *
     * @param backupSetId
     * @return
     */
    protected abstract BackupStartedEvent getBackupStartedEvent(S stats, Long backupSetId);

    /**
     * Can be called more than once for the same backup, e.g. once when it
     * completes and again on disconnect.
     *
     * @param backupSetId
     * @param stopReasonCode
     */
    public void backupStopped(Long backupSetId, BackupStopCode stopReasonCode) {
        log.trace(
                getLogName() + ", backupStopped, {}: backingUp={}, isConnected={}, stopReasonCode={}",
                getIdPair(),
                backingUp,
                isConnected(),
                stopReasonCode);
        setBackingUp(false);

        // Only DISCONNECT keeps the existing stats. Any other code, including null, re-initializes
        // them through initStats().
        boolean disconnect = (stopReasonCode != null && stopReasonCode == BackupStopCode.DISCONNECT);
        // re-initialize stats unless we are disconnecting
        S stats = (disconnect)
                ? getManifestMgr().getStats()
                : getManifestMgr().initStats();

        gatherRate();
        
        
        // NONE is logged as COMPLETED and every other code as STOPPED with the code. No event is
        // sent here.
        log.info(msg("== Backup " + ((stopReasonCode == BackupStopCode.NONE)? "COMPLETED" : "STOPPED (" + stopReasonCode + ")") + "! "
                + stats.toProgressString(backupSetId)));

    }

    protected void cleanupAfterBackup() {
        manifestMgr.closeFilesIfUnused();
    }
    
    /**
     * Nothing happens unless lastBackupTimestamp is positive, and the completed time is recorded
     * only when it is positive too. For example, (1000, 0) updates just the last backup time.
     */
    protected void updateLastBackupTimes(long lastBackupTimestamp, long lastCompletedBackupTimestamp) {
        boolean backupActivity = (lastBackupTimestamp > 0);
        if (backupActivity) {
            S stats = getStats();

            stats.setLastBackupTimestamp(lastBackupTimestamp);
            if (lastCompletedBackupTimestamp > 0) {
                stats.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
            }

            // Does not force the manifest to initialize. With no properties available only the
            // in-memory stats change, and a failed store() is logged, not thrown.
            BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                props.setLastBackupTimestamp(lastBackupTimestamp);
                if (lastCompletedBackupTimestamp > 0) {
                    props.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
                }
                try {
                	props.store();
                } catch (IOException e) {
                	log.warn("Exception storing props: backupId={}", getBackupId(), e);
                }
            }
        }
    }

    public boolean isArchiveBeingMaintained() {
        // False when no maintenance stats have been recorded.
        ArchiveMaintenanceStats maintStats = getStats().getArchiveMaintenanceStats();
        return (maintStats != null && maintStats.isRunning());
    }

    /**
     * Tracks the maintenance stats, persists the compact stats and sends
     * an ArchiveMaintenanceEvent.
     *
     * @param stats
     */
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        log.trace(msg("setArchiveMaintenanceStats(): stats=" + stats));

        // track the latest maint stats
        getStats().setArchiveMaintenanceStats(stats);

        if (stats != null) {
            CompactStats compactStats = stats.getCompactStats();
            if (compactStats != null) {
                getStats().setCompactStats(compactStats);

                // persist the compact stats so they can be reported
                try {
                    // Unlike updateLastBackupTimes(), this uses getProperties() instead of the
                    // non-initializing variant, and a store failure is only logged.
                    BackupArchiveProperties props = getManifestMgr().getProperties();
                    props.setReportCompactStats(compactStats).store();
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception setting compact stats! " + e), e);
                    log.warn(d.getMessage(), d);
                }
            }
        }

        // send a copy of the stats with the event
        try {
            // Listeners get a serialized copy, not the live stats object. Any failure while
            // copying or sending is logged and swallowed.
            ArchiveMaintenanceStats copy = (stats != null)
                    ? (ArchiveMaintenanceStats) Serializer.copy(stats)
                    : null;
            sendEvent(new ArchiveMaintenanceEvent(this, copy));
        } catch (Exception e) {
            DebugException d = new DebugException(msg("Exception sending maint stats event! " + e), e);
            log.warn(d.getMessage(), d);
        }

    }

    /**
     * @return the keepBlockState
     */
    final public byte getKeepBlockState() {
        return keepBlockState;
    }

    /**
     * @param keepBlockState the keepBlockState to set
     */
    final public void setKeepBlockState(byte keepBlockState, String msg) {
        // Every change is logged with the caller-supplied context string, for example "reset()".
        log.info(msg("Setting keepBlockState=" + keepBlockState + " during " + msg));
        this.keepBlockState = keepBlockState;
    }


    /**
     * Synchronized to keep the check and the update of the out of space state consistent
     * between threads.
     *
     * @return true iff the out of space state changed (from set to unset or the reverse)
     */
    synchronized public boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
        S stats = getStats();
        OutOfSpaceStats current = stats.getOutOfSpace();

        // Only a null to non-null change or a non-null to null change counts. Replacing one
        // non-null OutOfSpaceStats with another returns false and leaves the stored stats
        // unchanged.
        boolean changed = (current != null && outOfSpaceStats == null) || (current == null && outOfSpaceStats != null);
        if (changed) {
            log.info(msg((outOfSpaceStats != null)
                    ? "Out of space - " + outOfSpaceStats
                    : "Not out of space"));
            // A change in either direction ends validation before the new state is stored and
            // announced.
            setValidating(false);

            stats.setOutOfSpace(outOfSpaceStats);
            sendEvent(new OutOfSpaceEvent(this, outOfSpaceStats));
            
            // When the out of space state changes, force maintenance checks to run immediately
            setLastShouldRunMaintenanceTimestamp(0);            
        }
        return changed;
    }

    /**
     * @return the remoteRestoring
     */
    public boolean isRemoteRestoring() {
        // Reads through the getter, and false if no restore stats exist.
        RestoreStats remoteRestoreStats = getRemoteRestoreStats();
        return (remoteRestoreStats != null && remoteRestoreStats.isRestoring());
    }

    /**
     * @param job the restore job that started, null if already cancelled
     */
    public void restoreStarted(RestoreJob job) {
        // A fresh RestoreStats is created for each started job, so counters from an earlier
        // restore are discarded.
        if (job != null) {
            resetRestoreStats();
            remoteRestoreStats.init(job);
            gatherRate();
            log.info(msg("-->> Remote Restore STARTED! " + remoteRestoreStats.toProgressString() + ", " + job + ", throttler="
                    + backupManager.getThrottler().getInfo()));
            sendEvent(new RestoreStartedEvent(this, job));
        } else {
            log.info("Remote Restore started but already cancelled, instructions are null! " + this);
        }
    }

    public void restoreStopped(RestoreJob job) {
        // Read before stopped() marks the stats, so a second stop for the same restore sends no
        // second event. job must be non-null because isCompleted() is called on it.
        boolean alreadyStopped = remoteRestoreStats.isStopped();
        remoteRestoreStats.stopped(job);
        log.info(msg("-->> Remote Restore " + (job.isCompleted() ? "COMPLETED" : "STOPPED") + "! " + remoteRestoreStats.toProgressString() + ", " + job));
        gatherRate();
        /* no event for a direct child source on the server side, and none if
         * the restore was already stopped.
         */
        boolean directSource = (!isBackupClient && isDirect() && isChild());
        if (!directSource && !alreadyStopped) {
            sendEvent(new RestoreStoppedEvent(this, remoteRestoreStats, job));
        }
        manifestMgr.closeFilesIfUnused();
        // SystemProperties.gc is called only when the destination is not hosted.
        if (!backupManager.isHostedDestination()) {
            SystemProperties.gc("BE.restoreStopped");
        }
    }

    /**
     * Called when restoring of this file started.
     *
     * @param fileVersion
     */
    public void fileRestoreStarted(SecureFileVersion fileVersion) {
        // just gather rate
        gatherRate();
    }

    public void restoreBackupData(BackupData backupData) {
        // Progress counters go to the current RestoreStats object, the one the last
        // restoreStarted() created.
        remoteRestoreStats.restoreBackupData(backupData);
        gatherRate();
    }

    public void fileRestoreDone(SecureFileVersion fileVersion) {
        remoteRestoreStats.fileRestoreDone(fileVersion);
        gatherRate();
    }

    public void fileRestoreFailed(SecureFileVersion fileVersion, RestoreResult result) {
        // A failure is only logged and sampled; remoteRestoreStats is not updated.
        log.warn("File restore failed! - fileVersion=" + fileVersion + ", result=" + result);
        gatherRate();
    }

    /**
     * Throttles rate sampling to at most once every RATE_INTERVAL ms, however often gatherRate()
     * is called. The average rates go into both the backup and restore stats, while the current
     * rates appear only in the trace line.
     */
    private class RateChecker {
        private static final long RATE_INTERVAL = 10000L;

        private long nextCheck = Time.getNowInMillis();
        private int checkCount;

        public RateChecker() {
            super();
        }

        @SuppressWarnings("synthetic-access")
        public final void gatherRate() {
            Session mySession = session;
            if (mySession != null) {
                long now = Time.getNowInMillis();
                // nextCheck starts at construction time, so the first call with a session samples
                // immediately. A sample at time t pushes the next one to t + 10000.
                if (now >= nextCheck) {
                    nextCheck = now + RATE_INTERVAL;
                    double send, rcv, avgSend, avgRcv;
                    send = rcv = avgSend = avgRcv = 0;
                    IMessageSender sender = mySession.getMessageSender();
                    // Without a message sender, all four rates stay 0 and are still written into
                    // the stats.
                    if (sender != null) {
                        send = sender.getWriteRateInBytesPerSec();
                        rcv = sender.getReadRateInBytesPerSec();
                        avgSend = sender.getAverageWriteRateInBytesPerSec();
                        avgRcv = sender.getAverageReadRateInBytesPerSec();
                    }

                    S stats = getStats();
                    stats.setSendRateInBytesPerSec(avgSend);
                    stats.setReceiveRateInBytesPerSec(avgRcv);

                    // Written to whichever RestoreStats object is current at the moment;
                    // restoreStarted() may have replaced it.
                    remoteRestoreStats.setSendRateInBytesPerSec(avgSend);
                    remoteRestoreStats.setReceiveRateInBytesPerSec(avgRcv);

                    // log after a minute
                    checkCount++;
                    // Six samples at least 10 s apart means a trace line at most about once a
                    // minute. It can be longer, because samples happen only when gatherRate() is
                    // called.
                    if (checkCount >= 6) {
                        if (log.isTraceEnabled()) { // NOLOG
                            log.trace("RATE:: " + getIdPair() + " send(cur:avg)=" + send + ":" + avgSend + ", rcv(c:a)=" + rcv + ":" + avgRcv);
                        }
                        checkCount = 0;
                    }
                }
            }
        }
    }

    /**
     * @return true if this is not a backup client and the destination is not hosted
     */
    public boolean shouldHidePrivateInfo() {
        // Private info is hidden only on a server-side entity whose destination is not hosted.
        return (!isBackupClient && !backupManager.isHostedDestination());
    }

    // //////////////////////////
    // // HELPERS ///////////////
    // //////////////////////////

    /**
     * @param msg
     * @return short msg + description of this entity.
     */
    protected final String msg(String msg) {
        // Combines the caller's text with the full toString() of the entity, so every line logged
        // through msg() carries the complete state.
        return msgShort(msg + "; " + toString());
    }

    /**
     * @param msg
     * @return short prefix for logging
     */
    protected final String msgShort(String msg) {
        // Produces a role prefix, the id pair and the message, for example "BS[" + idPair + "::
        // text; ".
        return ((isBackupClient) ? "BC[" : "BS[") + getIdPair() + ":: " + msg + "; ";
    }

    /** Log name for trace logging */
    private String getLogName() {
        // Uses the concrete subclass name, so trace lines show which entity type is running the
        // shared code.
        return this.getClass().getSimpleName() + "->BE";
    }

    public ThrottlerManager.ThrottlerInstance getThrottlerInstance() {
        // Each call asks the throttler for an instance. The work classes pass it into manifest
        // operations so those operations are paced by the throttler.
        return backupManager.getThrottler().getInstance();
    }
    

    // //////////////////////////
    // // TOSTRING HELPERS /////
    // //////////////////////////

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append((isBackupClient) ? "BC[" : "BS[").append(getIdPair());
        // The DIRECT, SAME and CHILD markers are appended only when the entity is a same-identity
        // or child pairing.
        if (sameIdentity || child) {
            sb.append(",");
            if (isDirect()) {
                sb.append(" DIRECT");
            }
            if (sameIdentity) {
                sb.append(" SAME");
            }
            if (child) {
                sb.append(" CHILD");
            }
        }
        sb.append(", sameOwner=").append(Bool.toChar(sameOwner));
        sb.append(", backupConnected=").append(Bool.toChar(isConnected()));
        sb.append(", authorized=").append(Bool.toChar(authorized));
        sb.append(", usingForBackup=").append(Bool.toChar(usingForBackup.get()));
        sb.append(", backupReady=").append(Bool.toChar(backupReady));
        sb.append(", backingUp=").append(Bool.toChar(backingUp));
        sb.append(", validating=").append(Bool.toChar(validating));
        sb.append(", closing=").append(Bool.toChar(closing));
        sb.append(", keepBlockState=").append(keepBlockState);        
        sb.append(", con=").append(Time.getTimeString(connectTime));
        sb.append(", val=").append(Time.getTimeString(validateTime));
        sb.append(", readyCheckTime=").append(Time.getTimeString(readyCheckTime));
        if (remoteRestoreStats != null && remoteRestoreStats.isRestoring()) {
            sb.append(", remoteRestoreStats=").append(remoteRestoreStats);
        }

        sb.append(", ").append(manifestMgr);
        sb.append(", session=").append(session);
        sb.append(", syncHandler=").append(syncHandler);

        return sb.toString();
    }


    //
    //  BACKUP WORKs
    //


    // DUMP MANIFEST
    // ============
    public class DumpManifestWork extends ABackupWork {
        private final long dumpTimestamp;
        private boolean includeDetails;
        private boolean decryptFiles;

        /**
         * @param backupEntity
         */
        public DumpManifestWork(BackupEntity backupEntity, long dumpTimestamp, boolean includeDetails, boolean decryptFiles) {
            super(backupEntity);
            this.dumpTimestamp = dumpTimestamp;
            this.includeDetails = includeDetails;
            this.decryptFiles = decryptFiles;
        }

        /**
         * Always queue at front of line
         */
        @Override
        public int getPriority() {
            return Integer.MIN_VALUE;
        }

        /**
         *
         * @see com.renrilin.backup.queue.ABackupWork#performWork()
         */
        @Override
        public void performWork() {
            BackupEntity<S, MM, SH> backupEntity = BackupEntity.this;
            ClientManifest2 manifest = backupEntity.getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    log.info(backupEntity.msg("Dumping manfest - dumpTimestamp=" + dumpTimestamp + ", includeDetails=" + includeDetails));
                    BackupCiphers ciphers = null;
                    // Ciphers are supplied only when decryption is requested and this entity is a
                    // client, whose manager is cast to BackupManager to get them. Otherwise null
                    // is passed to dump().
                    if (decryptFiles && BackupEntity.this.isBackupClient()) {
                        BackupManager bm = (BackupManager)BackupEntity.this.getBackupManager();
                        ciphers = bm.getBackupCiphers();
                    }
                    manifest.dump(dumpTimestamp, includeDetails, ciphers);
                } catch (IOException e) {
                    log.warn(backupEntity.msg("Exception dumping manifest " + e), e);
                } finally {
                    // The manifest is closed whether dump() finishes or throws an IOException.
                    backupEntity.getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during dump...skipping");
            }
        }
    }



    // VERIFY BLOCK MANIFEST
    // ============
    public class VerifyBlockManifestWork extends ABackupWork {
        private final boolean deep;

        /**
         * @param backupEntity
         */
        public VerifyBlockManifestWork(BackupEntity backupEntity, boolean deep) {
            super(backupEntity);
            this.deep = deep;

        }

        /**
         * Always queue at front of line
         */
        @Override
        public int getPriority() {
            return Integer.MIN_VALUE;
        }

        /**
         *
         * @see com.renrilin.backup.queue.ABackupWork#performWork()
         */
        @Override
        public void performWork() {
            BackupEntity<S, MM, SH> backupEntity = BackupEntity.this;
            ClientManifest2 manifest = backupEntity.getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    ThrottlerManager.ThrottlerInstance ti = backupEntity.getThrottlerInstance();
                    // increment() does nothing, so the throttler drives progress control entirely
                    // through check().
                    final ProgressControl c = new ProgressControl() {
                        @Override
                        public void increment() throws ControlException {
                        }

                        @Override
                        public void check() throws ControlException {
                            ti.check();
                        }
                    };
                    long numBlocksRemoved = manifest.getBlockManifest().verify(deep, c);

                    // if backup client, need to clear BMF client side too
                    if (numBlocksRemoved > 0 && BackupEntity.this.isBackupClient) {
                        log.warn(BackupEntity.this.msg("Clearing BMF cache becauses blocks were removed during repair! "
                                + "numBlocksRemoved=" + numBlocksRemoved));
                        manifest.getBlockManifest().clear();
                        ((BackupClientProperties)BackupEntity.this.getManifestMgr().getProperties()).setBmfRecordNumber(0L).store();
                    }

                } catch (IOException e) {
                    log.warn(backupEntity.msg("Exception repairing block manifest " + e), e);
                } finally {
                    backupEntity.getManifestMgr().closeManifest(manifest);
                    // Beyond closing the manifest, this also closes any files no longer in use
                    // once verification ends.
                    backupEntity.getManifestMgr().closeFilesIfUnused();
                }
            } else {
                log.info("Failed to open Manifest during BMF repair...skipping");
            }
        }
    }


    // DIAGNOSE BLOCK MANIFEST
    // ============
    public class DiagnoseBlockManifestWork extends ABackupWork {
        private final boolean verifyChecksums;
        private final boolean dumpToCSV;

        /**
         * @param backupEntity
         */
        public DiagnoseBlockManifestWork(BackupEntity backupEntity, boolean verifyChecksums, boolean dumpToCSV) {
            super(backupEntity);
            this.verifyChecksums = verifyChecksums;
            this.dumpToCSV = dumpToCSV;

        }

        /**
         * Always queue at front of line
         */
        @Override
        public int getPriority() {
            return Integer.MIN_VALUE;
        }

        /**
         *
         * @see com.renrilin.backup.queue.ABackupWork#performWork()
         */
        @Override
        public void performWork() {
            BackupEntity<S, MM, SH> backupEntity = BackupEntity.this;
            ClientManifest2 manifest = backupEntity.getManifestMgr().openManifest();
            if (manifest != null) {
                try {

                        manifest.diagnoseBlockManifest(verifyChecksums, dumpToCSV, backupEntity.getThrottlerInstance());
                } catch (IOException e) {
                    log.warn(backupEntity.msg("Exception diagnosing block manifest " + e), e);
                } finally {
                    backupEntity.getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during BMF diagnose...skipping");
            }
        }
    }


    // REPAIR
    // ============
    public class RepairFileManifestWork extends ABackupWork {
        /**
         * @param backupEntity
         */
        public RepairFileManifestWork(BackupEntity backupEntity) {
            super(backupEntity);
        }

        /**
         * Always queue at front of line
         */
        @Override
        public int getPriority() {
            return Integer.MIN_VALUE;
        }

        /**
         *
         * @see com.renrilin.backup.queue.ABackupWork#performWork()
         */
        @Override
        public void performWork() {
            BackupEntity<S, MM, SH> backupEntity = BackupEntity.this;
            ClientManifest2 manifest = backupEntity.getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    manifest.getFileManifest().repair(backupEntity.getThrottlerInstance());

                    // clear out fmfRepairNeeded flag
                    backupEntity.getManifestMgr().getProperties().setFmfRepairNeeded(false).store();
                } catch (IOException e) {
                    log.warn(backupEntity.msg("Exception repairing file manifest " + e), e);
                } finally {
                    backupEntity.getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during FMF repair...skipping");
            }
        }
    }

    /**
     * Called by the manifest manager through the handler registered in the constructor. It
     * forwards the new manifest path in an event.
     */
    @Override
    public void manifestDirCreated(ManifestManager mgr) {
        sendEvent(new ManifestCreatedEvent(this, mgr.getManifestPath()));
    }
}
