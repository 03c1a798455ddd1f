package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.ServerManifestManager;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.queue.ABackgroundWork;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base manager for the backup target side, holding the registry of backup entities keyed by
 * direction and source/target guids. It owns the work queues, the event publisher and the
 * throttler, and is driven by setUp, start, stop and tearDown.
 */
public abstract class TargetBackupManager implements IBackupManager {

	/* Constants. */
	private static final Logger log = LoggerFactory.getLogger(TargetBackupManager.class);

	/* Data objects. */
	private final IMessageProvider provider;
	private final IBackupIdentity self;
	private final BackupConfig backupConfig;
	/**
	 * Keys come from getKey(), for example "BS12|34" for a server and "BT12|34" for a client. The
	 * map is guarded by entitiesMonitor, and callers get copies, never the live map.
	 */
	private final Map<String, BackupEntity> entities = new HashMap<String, BackupEntity>();
	/**
	 * A zero-length array is used only as a lock object. Subclasses synchronize on it too, so any
	 * code touching entities must hold it.
	 */
	protected final Object[] entitiesMonitor = new Object[0];
	private QueuePublisher publisher;
	private boolean started;
	private BackupNotReadyCode backupNotReadyCode;
	private ILicense license;
	private boolean idle = true;
	private boolean setUp;
	private BackgroundWorkQueue workQueue;
	private BackgroundWorkQueue replaceQueue;
	private boolean currentBackupEntitySiteLocal;

	/* Helper objects. */
	private final ArchiveMaintenanceManager maintenanceManager;
	private final VolumeWatcher volumeWatcher;

	/* Supporting objects. */
	private final ThrottlerManager throttler;

	private final IListener listener = new Listener(this);

	protected TargetBackupManager(BackupManagerContext context) {
		provider = context.getProvider();
		self = context.getSelf();
		backupConfig = context.getBackupConfig();
		volumeWatcher = context.getVolumeWatcher();
		// Created before setUp, so throttling calls never see a null throttler even when setUp has
		// not run.
		throttler = new ThrottlerManager(1000L);

		maintenanceManager = context.getMaintenanceManager();
		// The maintenance manager gets a reference to this manager before any subclass constructor
		// has finished, so init must not call back into subclass state.
		maintenanceManager.init(this);
	}

	public final BackupConfig getConfig() {
		return backupConfig;
	}

	/* -------------------------------------------------------------------------------------------
	 * ManifestMgr
	 * ------------------------------------------------------------------------------------------- */
	public Class<? extends ManifestManager> getManifestManagerClass(BackupEntity entity){
		return ServerManifestManager.class;
	}

	/* -------------------------------------------------------------------------------------------
	 * Maintenance
	 * ------------------------------------------------------------------------------------------- */
	public final ArchiveMaintenanceManager getMaintenanceManager() {
		return maintenanceManager;
	}

	public final VolumeWatcher getVolumeWatcher() {
		return volumeWatcher;
	}

	/* -------------------------------------------------------------------------------------------
	 * Backup entity check
	 * ------------------------------------------------------------------------------------------- */
	public void performBackupEntityCheck() {
		// nothing right now
	}

	/* -------------------------------------------------------------------------------------------
	 * Throttler
	 * ------------------------------------------------------------------------------------------- */
	public final ThrottlerManager getThrottler() {
		return throttler;
	}

	/* -------------------------------------------------------------------------------------------
	 * Identity
	 * ------------------------------------------------------------------------------------------- */
	public final IBackupIdentity getSelf() {
		return self;
	}

	/* -------------------------------------------------------------------------------------------
	 * Security
	 * ------------------------------------------------------------------------------------------- */

	/**
	 * Gets the data key for the provided BackupEntity, or null if it's not restorable.
	 *
	 * @param backupEntity
	 *            the entity to get a key for
	 * @param dataKeyInfo
	 *            The data key info the identifies the key
	 * @return the data key for the provided BackupEntity, or null if it's not restorable
	 */
	public DataKey getDataKey(BackupEntity backupEntity, DataKeyInfo dataKeyInfo) {
		// Only server entities with a key info can yield a key. Clients, or a null dataKeyInfo,
		// always give null.
		if (dataKeyInfo != null && backupEntity instanceof BackupServer) {
			SecureDataKey secureDataKey = ((BackupServer) backupEntity).getSecureDataKey();
			if (secureDataKey != null) {
				// With a secure key present, only PrivatePassword info is unwrapped here. Other
				// types fall through to null.
				if (SecurityKeyType.PrivatePassword.equals(dataKeyInfo.getType())) {
					return secureDataKey.getDataKey(dataKeyInfo.getInfo());
				} else {
					// any other type on the server is unmanaged and can't be unwrapped here because the info is opaque.
					// Return null and assume the keys are managed by the receiving system if they are needed
				}
			} else if (SecurityKeyType.CustomKey.equals(dataKeyInfo.getType())) {
				// data key in info is the raw key for backup and restore
				return new DataKey(dataKeyInfo.getInfo());
			}
		}
		return null;
	}

	/**
	 * Returns the BackupSourceIdentityProperties for the specified guid (id of a BackupSourceIdentity). Returns null if
	 * it isn't found.
	 *
	 * @param sourceGuid
	 *            id of an identity
	 * @return the BackupSourceIdentityProperties for the specified guid (id of a BackupSourceIdentity)
	 */
	public abstract BackupSourceIdentityProperties getBackupSourceIdentityProperties(long sourceGuid);

	/* -------------------------------------------------------------------------------------------
	 * Security
	 * ------------------------------------------------------------------------------------------- */
	public abstract boolean isHostedRestoreAuthorized(long restoreJobId);

	/* -------------------------------------------------------------------------------------------
	 * Restore
	 * ------------------------------------------------------------------------------------------- */
	public abstract IBackupIdentity validatePushRestoreJob(RestoreJob restoreJob);

	/* -------------------------------------------------------------------------------------------
	 * Work queue
	 * ------------------------------------------------------------------------------------------- */
	public final void enqueueBackupWork(ABackupWork work) {
		// Work offered before setUp, or after the queue was never built, is silently dropped.
		if (workQueue != null) {
			workQueue.enqueue(work);
		}
	}

	public final void enqueueReplaceWork(ABackupWork work) {
		if (replaceQueue != null) {
			replaceQueue.enqueue(work);
		}
	}

	/**
	 * Empties both queues and closes the session of every entity that had queued work. Work
	 * already running is not stopped here, only its session is closed.
	 */
	public final void resetWorkQueues() {
		// Disconnect all sessions for ABackupWork that is in progress or in a queue
		log.info("Resetting work queue");
		// Map to avoid disconnecting twice
		HashMap<String, BackupEntity> cleared = new HashMap<String, BackupEntity>();
		// Enumerate each ABackupWork and get the backup entity
		if (workQueue != null) {
			clearWorkQueue(workQueue, cleared);
		}
		if (replaceQueue != null) {
			clearWorkQueue(replaceQueue, cleared);
		}
		log.info("Resetting work queue- num to disconnect=" + cleared.size());
		for (BackupEntity be : cleared.values()) {
			log.info("Resetting work queue: disconnecting " + be.getIdPair());
			// Sessions are closed after both queues are emptied, so no queued item for the entity
			// can start in between.
			be.closeSession();
		}
	}

	private void clearWorkQueue(BackgroundWorkQueue queue, HashMap<String, BackupEntity> cleared) {
		// clear() hands back the removed items. Only ABackupWork items carry an entity, and any
		// other work is dropped without a disconnect.
		ABackgroundWork[] items = queue.clear();
		for (int i = 0; i < items.length; i++) {
			ABackgroundWork item = items[i];
			if (item instanceof ABackupWork) {
				ABackupWork bw = (ABackupWork) item;
				BackupEntity be = bw.getBackupEntity();
				cleared.put(be.getIdPair(), be);
			}
		}
	}

	/* -------------------------------------------------------------------------------------------
	 * Retention
	 * ------------------------------------------------------------------------------------------- */
	public RetentionPolicy getRetentionPolicy(BackupEntity backupEntity) {
		return null;
	}

	/* -------------------------------------------------------------------------------------------
	 * Base
	 * ------------------------------------------------------------------------------------------- */
	public void setUp(ILicense license, Collection<IBackupIdentity> sourceIdentities,
			IBackupListener backupListener) {
		// These asserts run only when the JVM has assertions enabled. Otherwise nulls pass
		// through.
		assert license != null;
		assert backupListener != null;
		assert sourceIdentities != null;

		this.license = license;

		// The publisher must exist before addBackupListener, or the listener would be dropped
		// because publisher is null.
		publisher = new QueuePublisher("BackupMgr");
		workQueue = new BackgroundWorkQueue("Backup", backupConfig.numBackupWorkers.getValue());
		replaceQueue = new BackgroundWorkQueue("Replace", backupConfig.numReplaceWorkers.getValue());

		addBackupListener(backupListener);

		// Create all our pre-known backup sources
		for (IBackupIdentity source : sourceIdentities) {
			try {
				// addToRelated is false because every pre-known source is being created in this
				// loop anyway. A failure on one source is logged and does not stop the rest.
				createBackupServer(source, false);
			} catch(BackupException e) {
				log.warn("Exception creating backup source! source=" + source + ", - e=" + e, e);
			}
		}

		// Config listeners and the volume watcher are started after the entities exist, so the
		// first throttle event sees the full set.
		addConfigListeners();
		volumeWatcher.start();

		setUp = true;
	}

	public void tearDown() {
		// Teardown runs in roughly the reverse order of setUp: listeners and watcher first, then
		// the publisher, entities and queues.
		removeConfigListeners();
		volumeWatcher.stop();

		if (publisher != null) {
			publisher.close();
		}

		// Entities are closed before the queues are closed, so work still in flight can finish
		// against open entities.
		closeBackupEntities();

		if (workQueue != null) {
			workQueue.close();
		}

		if (replaceQueue != null) {
			replaceQueue.close();
		}

		setUp = false;
		FileContentsThread.close(); // Just to make sure it's closed
		log.info("Backup torn down.");
	}

	private void addConfigListeners() {
		backupConfig.idleThrottleRate.addListener(listener, BackupConfig.Events.IdleThrottleRateModifiedEvent.class);
		backupConfig.activeThrottleRate.addListener(listener, BackupConfig.Events.ActiveThrottleRateModifiedEvent.class);
	}

	private void removeConfigListeners() {
		backupConfig.idleThrottleRate.removeListener(listener);
		backupConfig.activeThrottleRate.removeListener(listener);
	}

	public final boolean isSetUp() {
		return setUp;
	}

	@Override
	public void start() {
		// The state flip happens under the lock, but entity notification happens outside it. That
		// keeps entity callbacks from running while this monitor is held, and makes repeated start
		// calls a no-op.
		boolean changed = false;

		synchronized (this) {
			if (!isStarted()) {
				started = true;
				changed = true;
				maintenanceManager.start();
			}
		}

		if (changed) {
			this.setBackupSystemStarted(true);
			// NOT_AVAILABLE is passed as the code, but with ready true each server gets
			// backupReady, not a disconnect.
			backupReady(true, BackupNotReadyCode.NOT_AVAILABLE);
		}
	}

	@Override
	public void stop() {
		boolean changed = false;

		synchronized (this) {
			if (isStarted()) {
				started = false;
				changed = true;
				maintenanceManager.stop();
			}
		}

		if (changed) {
			this.setBackupSystemStarted(false);
			// With ready false, every server is hard-disconnected if it is connected.
			backupReady(false, BackupNotReadyCode.NOT_AVAILABLE);
		}
	}

	/**
	 * Helper to tell BackupEntity info if backup system running on BM is started/stopped.
	 *
	 * @param started
	 */
	private void setBackupSystemStarted(boolean started) {
		List<BackupEntity> entites = getBackupEntities();
		for (BackupEntity entity : entites) {
			entity.getStats().setBackupSystemStarted(started);
		}
	}

	public final boolean isBackupEnabled() {
		// A null code means enabled. enableBackup keeps this in step with its enable flag, as its
		// assert checks.
		return backupNotReadyCode == null;
	}

	public final BackupNotReadyCode getBackupNotReadyCode() {
		return backupNotReadyCode;
	}

	@Override
	public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
		log.trace("enableBackup(): previous backupNotReadyCode={}, enable={}, notReadyCode={}",
			backupNotReadyCode, enable, notReadyCode);

		if (enable) {
			backupNotReadyCode = null;

			// Maintenance resumes only if the manager is also started. Disabling always stops it,
			// whatever the started state.
			if (started) {
				maintenanceManager.start();
			}
		}
		else {
			backupNotReadyCode = notReadyCode;
			maintenanceManager.stop();
		}

		assert enable ? backupNotReadyCode == null : backupNotReadyCode != null;

		// Tell our servers
		backupReady(enable, notReadyCode);
	}

	public final void addBackupListener(IBackupListener listener) {
		if (publisher != null) {
			publisher.addListener(new Listener(listener), IBackupEvent.class);
		}
	}

	public final boolean isStarted() {
		return started;
	}

	public final ILicense getLicense() {
		return license;
	}

	/**
	 * Can source identity be backed up in this system?
	 *
	 * @return isSourceBackupAllowed
	 */
	public boolean isSourceBackupAllowed() {
		return true;
	}

	public void setLicense(ILicense license) {
		this.license = license;
	}

	public final boolean isCurrentBackupEntitySiteLocal() {
		return currentBackupEntitySiteLocal;
	}

	public final void setCurrentBackupEntitySiteLocal(boolean currentBackupEntitySiteLocal, String msg) {
		// Hosted destinations ignore the site-local flag, so it stays false for them.
		if (!isHostedDestination()) {
			if (this.currentBackupEntitySiteLocal != currentBackupEntitySiteLocal) {
				this.currentBackupEntitySiteLocal = currentBackupEntitySiteLocal;

				log.info("Setting site local to " + currentBackupEntitySiteLocal + "; " + msg);

				// Re-applies the current idle or active throttle rate. It is called only when the
				// value actually changed.
				idleCheck();
			}
		}
	}

	public final void sendEvent(IBackupEvent event) {
		if (publisher != null) {
			publisher.send(event);
		}
	}

	public final void sendEventSynchronously(IBackupEvent event) {
		if (publisher != null) {
			publisher.sendSynch(event);
		}
	}

	public final BackupServer createBackupServer(IBackupIdentity source) throws BackupException {
		return createBackupServer(source, true);
	}

	/**
	 * addToRelated false skips telling existing related servers about this source. setUp uses this
	 * because all of them are being created together.
	 */
	private BackupServer createBackupServer(IBackupIdentity source, boolean addToRelated)
	throws BackupException {
		log.trace("createBackupServer(): source={}, addToRelated={}", source, addToRelated);

		try {
			String manifestPath = buildManifestPath(source);

			// Get some relevant source data
			long allottedCapacity = source.getAllotted();
			boolean allottedForAllRelated = source.isAllottedForAllRelated();
			boolean isUsingForBackup = source.isSource();
			boolean child = source.isChild();

			// And our source and target guids
			IBackupIdentity target;
			// For a child identity this side acts as the client, so source and target swap. The
			// entity key then uses this side's own guid as the source.
			if (child) {
				// For children, we are actually the client now!  So swap these...
				log.debug("Child server, flipping to be the client. " + source);
				target = source;
				source = self;
			} else {
				target = self;
			}

			// Now try to find the backup client
			boolean created = false;
			BackupServer backupSource;
			// Lookup and insert share one lock, so two concurrent creates for the same pair
			// produce one entity. Only the thread that inserted sets created.
			synchronized (entitiesMonitor) {
				backupSource = getBackupServer(source.getGuid(), target.getGuid());
				if (backupSource == null) {
					// Create the backup source
					BackupEntityContext ctx = new BackupEntityContext(this, manifestPath, source, target);
					backupSource = new BackupServer(ctx, isUsingForBackup);

					// Go ahead and add it to the list now
					addBackupEntity(backupSource);
					created = true;
					log.debug("Backup server created - " + backupSource);
				}
			}

			// If allotted has changed, date stamp it and update it
			backupSource.setAllottedCapacity(allottedCapacity, allottedForAllRelated);

			if (created) {
				// If it's just been created, make sure it's manifest manager is up to speed & properties are loaded
				ManifestManager mgr = backupSource.getManifestMgr();
				// Initialize only when the manifest is reachable and either the entity is used for
				// backup or properties already exist on disk. This keeps a properties file from
				// being made for a non-backup source.
				if (mgr.isAvailable() && (backupSource.isUsingForBackup() || mgr.propertiesExists())) {
					try {
						// If migration is needed, skip initialization
						if (!mgr.getProperties().isMigrationNeeded()) {
							// This will load properties, listeners, and open the archive keyfile
							mgr.initialize();
						} else {
							log.info(
								"Migration needed, skipping initialize when creating backup server! "
										+ backupSource);
						}
					} catch(IOException e) {
						// This is not enough of an exception to throw, just safe migration
						log.info(
							"Exception getting properties when creating backup server! " + backupSource + ", "
									+ e);
					}
				}

				// Add in related identities...
				// Don't do this if it's a child since it will be handled by the parent
				if (!child) {
					// If we have a source guid, get related from it
					boolean isOverridingSource = source.getSourceGuid() != null;
					// A set source guid redirects the lookup of related identities to that guid.
					// In that case this identity is included in the result, via the includeSelf
					// flag.
					long actualSourceGuid =
						isOverridingSource ? source.getSourceGuid() : source.getGuid();
					boolean includeSelfInRelatedIdentities = isOverridingSource;

					Collection<IBackupIdentity> relatedSources =
						getRelatedSourceIdentities(actualSourceGuid, includeSelfInRelatedIdentities);
					if (relatedSources != null) {
						backupSource.addRelatedSources(relatedSources);

						// Now, update everyone else with this new source being their related source!
						if (addToRelated && !isOverridingSource) {
							for (IBackupIdentity relatedSource : relatedSources) {
								BackupServer relatedBackupSource =
									getBackupServer(relatedSource.getGuid(), target.getGuid());
								if (relatedBackupSource != null) {
									relatedBackupSource.addRelatedSource(source);
								} else {
									// There's a possibility that this isn't actually on this mountpoint.  Better be SAFE!
									log.trace("BackupServer NOT FOUND for relatedSource=" + relatedSource);
								}
							}
						}
					}
				}
			}

			return backupSource;
		} catch(Exception e) {
			throw new BackupException("Exception creating backup server! source=" + source + ", - e="
					+ e, e);
		}
	}

	/**
	 * Builds path for manifest files.
	 */
	protected String buildManifestPath(IBackupIdentity source) {
		return source.getManifestPath();
	}

	public abstract boolean isHostedDestination();

	// Related Identities
	protected abstract Collection<IBackupIdentity> getRelatedSourceIdentities(long identityGuid,
			boolean forceUpdate) throws Exception;

	public final boolean connectServer(long sourceGuid, long targetGuid, Session session) {
		log.trace("connectServer(): sourceGuid={}, session={}", sourceGuid, session);

		if (session == null) {
			log.warn("Session is null while connecting sourceGuid=" + sourceGuid);
			return false;
		}

		// Get the backup server
		BackupServer backupSource = getBackupServer(sourceGuid, targetGuid);
		// A session may come in just before createBackupServer registers the entity, so the lookup
		// is tried once more after one second. This call blocks the caller for that second.
		if (backupSource == null) {
			// Maybe not created yet?
			log.warn("Backup server not found, wait 1s & retry for sourceGuid=" + sourceGuid);
			ThreadUtils.delay(1000L);
			backupSource = getBackupServer(sourceGuid, targetGuid);
		}

		if (backupSource != null) {
			// Connect it
			backupSource.connect(session);
			return true;
		}

		log.warn("No backup server for sourceGuid=" + sourceGuid);
		return false;
	}

	public BackupServer authorizeServer(long sourceGuid, long targetGuid) {
		log.trace("authorizeServer(): sourceGuid={}", sourceGuid);

		// Get the backup server
		BackupServer backupSource = getBackupServer(sourceGuid, targetGuid);
		if (backupSource != null) {
			backupSource.authorize();
			backupSource.backupReady(BackupNotReadyCode.NOT_AVAILABLE);
		} else {
			log.warn("No BackupServer for sourceGuid=" + sourceGuid);
		}

		return backupSource;
	}

	/**
	 * Disconnects every entity whose remote id matches. The result reflects only the last entity
	 * tried, and is false when none match.
	 */
	public boolean disconnect(long uid, Session session) {
		assert (uid > 0);

		// Try to disconnect entire source
		boolean disconnected = false;

		// Get backup sources that have the session
		Collection<BackupEntity> copy = getBackupEntities(uid);

		// Disconnect all those source
		for (BackupEntity entity : copy) {
			disconnected = entity.disconnect(session);
		}

		return disconnected;
	}

	public final boolean disconnect(boolean backupTarget, long sourceId, long targetId) {
		// Try to disconnect entire source
		boolean disconnected = false;
		BackupEntity be = getBackupEntity(backupTarget, sourceId, targetId);
		// Only a connected entity is disconnected, and it uses its own current session.
		if (be != null && be.isConnected()) {
			Session session = be.getSession();
			// Disconnecting by the entity will disconnect both the source and the target
			disconnected = be.disconnect(session);
		}
		return disconnected;
	}

	public double getAverageSendRate() {
		// Send rate figures exist only for the nio MessageProvider. Any other provider reports 0
		// and ignores limits.
		if (provider instanceof MessageProvider) {
			return ((MessageProvider) provider).getAverageSendRate();
		} else {
			return 0;
		}
	}

	protected void setSendRateLimit(long bytesPerSecond) {
		if (provider instanceof MessageProvider) {
			((MessageProvider) provider).setSendRateLimit(bytesPerSecond);
		}
	}

	public long getSendRateLimit() {
		if (provider instanceof MessageProvider) {
			return ((MessageProvider) provider).getSendRateLimit();
		} else {
			return 0;
		}
	}

	/* -------------------------------------------------------------------------------------------
	 * Entities
	 * ------------------------------------------------------------------------------------------- */
	public final List<BackupEntity> getEntities() {
		synchronized (entitiesMonitor) {
			return new ArrayList<BackupEntity>(entities.values());
		}
	}

	public final BackupEntity getBackupEntity(boolean backupTarget, long sourceId, long targetId) {
		synchronized (entitiesMonitor) {
			String key = getKey(backupTarget, sourceId, targetId);
			return entities.get(key);
		}
	}

	protected void addBackupEntity(BackupEntity entity) {
		synchronized (entitiesMonitor) {
			entities.put(getKey(entity), entity);
		}
	}

	protected boolean removeBackupEntity(boolean backupTarget, long sourceId, long targetId) {
		// Get the backup target and, removing it, tell it's manifest manager to close
		BackupEntity entity = null;
		synchronized (entitiesMonitor) {
			// The entity is closed outside the monitor, so a slow close does not block other
			// registry access.
			entity = entities.remove(getKey(backupTarget, sourceId, targetId));
		}
		if (entity != null) {
			// Close it outside the monitor... no reason to be blocking for this
			entity.closeEntity();
		}

		return entity != null;
	}

	protected boolean deleteBackupEntity(BackupEntity entity) {
		// Get the backup target and, removing it, tell it's manifest manager to delete itself
		synchronized (entitiesMonitor) {
			// Deleting an entity that is not registered does nothing. Only the instance held in
			// the map is closed and deleted.
			entity = entities.remove(getKey(entity));
		}
		if (entity != null) {
			log.info("DELETING backup entity! - entity=" + entity);

			// Make sure it's closed
			entity.closeEntity();

			// Tell it's manifest manager to delete the manifest and the data
			entity.getManifestMgr().delete();

			// Set it to not be a source
			entity.setUsingForBackup(false, true);
		}

		return entity != null;
	}

	protected Collection<BackupEntity> getBackupEntities(Session session) {
		List<BackupEntity> found = new ArrayList<BackupEntity>();

		synchronized (entitiesMonitor) {
			for (BackupEntity entity : entities.values()) {
				Session s = entity.getSession();
				if (s != null && s.equals(session)) {
					found.add(entity);
				}
			}
		}

		return found;
	}

	protected Collection<BackupEntity> getBackupEntities(long uid) {
		List<BackupEntity> found = new ArrayList<BackupEntity>();

		synchronized (entitiesMonitor) {
			for (BackupEntity entity : entities.values()) {
				if (entity.getRemoteId() == uid) {
					found.add(entity);
				}
			}
		}

		return found;
	}

	protected void closeBackupEntities() {
		List<BackupEntity> copy;
		synchronized (entitiesMonitor) {
			copy = new ArrayList<BackupEntity>(entities.values());
			// The registry is emptied under the lock before any close starts, so lookups made
			// during close already miss these entities.
			entities.clear();
		}

		// Non-hosted destinations close entities one by one. Hosted ones close them in parallel,
		// with a time limit.
		if (!isHostedDestination()) {
			for (BackupEntity entity : copy) {
				entity.closeEntity();
			}
		} else {
			parallelCloseEntities(copy);
		}

	}

	private void parallelCloseEntities(List<BackupEntity> copy) {
		if (copy.isEmpty()) {
			log.info("No entities, skipping close.");
			return;
		}
		int origNumEntities = copy.size();
		int numCloseWorkers = getConfig().numCloseWorkers.getValue();

		int maxWaitSec =
			SystemProperties.getOptionalInt(Property.PARALLEL_CLOSE_TIMEOUT_SEC,
				Property.PARALLEL_CLOSE_TIMEOUT_SEC_DEFAULT);
		// For example, the default of 45 seconds becomes a wait of 45000 ms.
		long maxWait = maxWaitSec * 1000L;
		log.info(
			"Starting parallel close of entities. numEntities={}, numCloseWorkers={}, maxWaitSec={}",
			origNumEntities, numCloseWorkers, maxWaitSec);
		BackgroundWorkQueue queue = new BackgroundWorkQueue("CloseEntity", numCloseWorkers);
		try {
			// Enqueue work to close each entity
			for (final BackupEntity backupEntity : copy) {
				queue.enqueue(new ABackupWork(backupEntity) {

					@Override
					public void performWork() {
						backupEntity.closeEntity();
					}

				});
			}
			// Wait for queue to be empty
			Stopwatch sw = new Stopwatch();
			// Waiting polls every 100 ms. Entities still queued after maxWait are left open when
			// the queue is closed.
			while (sw.getElapsed() <= maxWait) {
				if (queue.size() < 1) {
					break;
				}
				// keep waiting
				ThreadUtils.sleep(100L);
			}
			sw.stop();
			int numEntitiesRemaining = queue.size();
			// This counts entities that have left the queue. Closes still running are counted as
			// closed.
			int numEntitiesClosed = (origNumEntities - numEntitiesRemaining);
			// determine entities/sec, protect against divide by zero
			int closedPerSec = numEntitiesClosed;
			// This guards against dividing by zero. For example, 90 closed in 3000 ms gives 30 per
			// second.
			if (numEntitiesClosed > 0 && sw.getElapsed() > 0L) {
				// determine entities/sec
				closedPerSec =
					(int) ((double) numEntitiesClosed / ((double) sw.getElapsed() / 1000.0));
			}
			log.info(
				"DONE with parallel close entities. numEntitiesClosed={}, numEntitiesRemaining={}, elapsed_ms={}, entities/s={}",
				numEntitiesClosed, numEntitiesRemaining, sw.getElapsed(), closedPerSec);
		} finally {
			// The close queue is always shut, even when enqueueing fails.
			queue.close();
		}
	}

	public final List<BackupEntity> getBackupEntities() {
		synchronized (entitiesMonitor) {
			return new ArrayList<BackupEntity>(entities.values());
		}
	}

	public final List<BackupServer> getBackupServers() {
		// Get a copy of all of the sources
		synchronized (entitiesMonitor) {
			List<BackupServer> copy = new ArrayList<BackupServer>(entities.size());

			// Add each source
			for (BackupEntity entity : entities.values()) {
				if (entity instanceof BackupServer) {
					copy.add((BackupServer) entity);
				}
			}
			return copy;
		}
	}

	public final boolean isRemoteRestoreInProgress() {
		// Copy the list
		List<BackupServer> sources = getBackupServers();

		// And check each one
		for (BackupServer backupSource : sources) {
			if (backupSource.isRemoteRestoring()) {
				return true;
			}
		}

		return false;
	}

	public final BackupServer getBackupServer(long sourceId) {
		// Defaults to this side as the target, which matches the non-child case in
		// createBackupServer.
		return getBackupServer(sourceId, self.getGuid()); // Default to non-controller side
	}
	public final BackupServer getBackupServer(BackupId backupId) {
		return getBackupServer(backupId.getSourceGuid(), backupId.getTargetGuid());
	}

	public final BackupServer getBackupServer(long sourceGuid, long targetGuid) {
		// Servers live under the "BS" key prefix. A "BT" entity under the same guids is never
		// returned here.
		BackupEntity entity = getBackupEntity(false, sourceGuid, targetGuid);
		return (entity != null) && (entity instanceof BackupServer) ? (BackupServer) entity : null;
	}

	public final void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
		// Tell all source's backup is ready!
		Collection<BackupServer> copy = getBackupServers();
		for (BackupServer source : copy) {
			if (ready) {
				source.backupReady(notReadyCode);
			} else {
				// This will hard disconnect the source (if connected)
				source.backupNotReady(notReadyCode);
			}
		}
	}

	public final void removeBackupServer(long sourceId, long targetId) {
		removeBackupEntity(false, sourceId, targetId);
	}

	public final void deleteBackupServer(BackupServer source) {
		deleteBackupEntity(source);
	}

	public void setActive() {
		idle = false;

		// Set the run duration!
		int activeThrottleRate = backupConfig.activeThrottleRate.getValue();
		// A rate of 0 or less would give no run time while active, so 20 is used instead. That
		// gives a run duration of 200.
		if (activeThrottleRate <= 0) {
			log.debug("activeThrottleRate is 0, setting to active default of 20");
			activeThrottleRate = 20;
		}
		// The rate times 10 is the throttler run duration. For example, a rate of 20 gives 200.
		int activeRunDuration = activeThrottleRate * 10;
		throttler.setRunDuration(activeRunDuration);
	}

	public void setIdle(boolean force) {
		idle = true;

		// Set the run duration!
		int idleRunDuration =
			backupConfig.idleThrottleRate.getValue() * 10;
		throttler.setRunDuration(idleRunDuration);
	}

	public final boolean isIdle() {
		return idle;
	}

	public final void idleCheck() {
		// Re-applies the throttle for the current mode without changing the mode.
		if (isIdle()) {
			setIdle(false);
		} else {
			setActive();
		}
	}

	/* -------------------------------------------------------------------------------------------
	 * Backup Entity
	 * ------------------------------------------------------------------------------------------- */
	protected String getKey(BackupEntity entity) {
		// Clients map to "BT" keys and everything else to "BS" keys.
		return getKey(entity instanceof BackupClient, entity.getSourceId(), entity.getTargetId());
	}

	/* -------------------------------------------------------------------------------------------
	 * Config Event Listeners
	 * ------------------------------------------------------------------------------------------- */
	public final void handleEvent(BackupConfig.Events.IdleThrottleRateModifiedEvent event) {
		idleCheck();
	}

	public final void handleEvent(BackupConfig.Events.ActiveThrottleRateModifiedEvent event) {
		idleCheck();
	}

	/* -------------------------------------------------------------------------------------------
	 * Private Methods
	 * ------------------------------------------------------------------------------------------- */
	protected final String getKey(boolean backupTarget, long sourceId, long targetId) {
		// The "|" separator keeps pairs apart. For example, 1,23 and 12,3 give "BS1|23" and
		// "BS12|3".
		return (backupTarget ? "BT" : "BS") + sourceId + "|" + targetId;
	}

	/* -------------------------------------------------------------------------------------------
	 * Other.
	 * ------------------------------------------------------------------------------------------- */
	public void log() {
		log.info("TargetBackupManager=" + this);
		log.info("TargetBackupManager." + "self" + "=" + self);
		log.info("TargetBackupManager." + "license" + "=" + license);
		log.info("TargetBackupManager." + "provider" + "=" + provider);

		List<BackupEntity> entities = getBackupEntities();
		for (BackupEntity entity : entities) {
			log.info("+++++++++++++++");
			log.info("TargetBackupManager." + "backupEntity" + "=" + entity);
			log.info("TargetBackupManager." + "backupEntity.stats" + "=" + entity.getStats());
			entity.getManifestMgr().log();
		}

		maintenanceManager.log();
		volumeWatcher.log();
		logWorkQueues();
	}

	public void logWorkQueues() {
		if (workQueue != null) {
			workQueue.log();
		}

		if (replaceQueue != null) {
			replaceQueue.log();
		}
	}

	public boolean hasCapacity(long sourceComputerGuid, long destinationGuid) {
		return true;
	}

	public boolean hasMountPointCapacity(long sourceGuid) {
		return true;
	}

	public boolean isBlocked(long guid) {
		return false;
	}

	public boolean isLockedDown(long guid) {
		return false;
	}

	public boolean isBeingMoved(BackupServer backupSource) {
		return false;
	}

	public boolean isBeingBalanced(BackupServer backupSource) {
		return false;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("TargetBackupManager[");
		buffer.append("setUp = ").append(setUp);
		buffer.append(", started = ").append(started);
		buffer.append(", idle = ").append(idle);
		boolean backupEnabled = isBackupEnabled();
		buffer.append(", backupEnabled = ").append(backupEnabled);
		if(!backupEnabled) {
			buffer.append(", backupNotReadyCode = ").append(backupNotReadyCode);
		}
		buffer.append(", throttler = ").append(throttler);
		buffer.append("]");

		return buffer.toString();
	}

	public interface Property {
		/*
		 * The maximum number in seconds for how long we will wait for a parallel close to finish. Any entities that remain
		 * open after this timeout are left open.
		 */
		static String PARALLEL_CLOSE_TIMEOUT_SEC = "b42.cpc.parallelCloseTimeoutSec";
		/**
		 * This value is used when the system property is not set.
		 */
		static int PARALLEL_CLOSE_TIMEOUT_SEC_DEFAULT = 45;
	}
}
