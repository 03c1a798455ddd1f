/*
 * Runs the server side of one backup source's archive on this target. It takes client and sync
 * messages over a session and checks the client's manifest against the local one. During a run it
 * writes incoming blocks and file versions into an open manifest, and it reports readiness,
 * out-of-space state and stats back to the client. It also runs local and remote restores, answers
 * restore-tree queries, and keeps lazily built manifest managers for related sources.
 * backupStarted opens the manifest into backupManifest, and backupStopped and reset close it
 * again; the save, delete and remove methods all refuse work through isOkToBackup while that field
 * is null. Every readiness change funnels through the private backupReady, which rechecks
 * BackupNotReadyRules before it updates state, fires an event and messages an authorized client.
 */
package com.renrilin.backup;

import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupClearedEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.backup.DataKeyChangedEvent;
import com.renrilin.backup.handler.BlockChecksumFailedException;
import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.handler.ClientRestoreToolFactory;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupFilePathData;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.BlockDebugging;
import com.renrilin.backup.manifest.CapacityManager;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.ServerManifestManager;
import com.renrilin.backup.manifest.ServerSyncHandler;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupNotReadyMessage;
import com.renrilin.backup.message.BackupReadyMessage;
import com.renrilin.backup.message.BackupServerMessageReceiver;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.BackupServerStatsMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.manifest.sync.IBackupClientSyncMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.LegacyRestorableBlock;
import com.renrilin.backup.restore.LocalRestoreQueue;
import com.renrilin.backup.restore.PushRestorePacket;
import com.renrilin.backup.restore.RemoteRestoreQueue;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileTooLargeException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The type arguments bind the shared entity base to server stats, the server-side manifest manager
 * and the server sync handler. Most overridden lifecycle hooks call super first and then add the
 * messaging the remote client expects.
 */
public class BackupServer extends BackupEntity<BackupServerStats, ServerManifestManager, ServerSyncHandler> {

	private static final Logger log = LoggerFactory.getLogger(BackupServer.class);
	/**
	 * Milliseconds a streak of refused backup writes may last before notOkToBackup closes the
	 * session. The streak is measured from the first refusal, not from the most recent one.
	 */
	private static final long NOT_OK_DURATION = 10000L;
	/**
	 * Default wait in milliseconds handed to a restore queue's stop when callers use the
	 * one-argument stop methods.
	 */
	private static final long RESTORE_QUEUE_STOP_DELAY = 5000L;

	/**
	 * Set by startRemoteRestore and cleared by stopRemoteRestore. Starting a remote restore stops
	 * the previous one first, so this field holds at most one queue.
	 */
	private RemoteRestoreQueue remoteRestoreQueue;
	/**
	 * Set by startLocalRestore and cleared by stopLocalRestore. isRestoreJob reports only whether
	 * this is non-null, so it stays true after the queue finishes running until a stop clears it.
	 */
	private LocalRestoreQueue localRestoreQueue;
	/**
	 * Keyed by the id pair of a related source's guid and this entity's target id. Every read and
	 * write synchronizes on the map itself; callers that iterate take a copy from
	 * getRelatedSources.
	 */
	private final Map<String, RelatedSource> relatedSources = new HashMap<String, RelatedSource>();
	/**
	 * Built by getManifestManagerForRestore for the latest push restore and overwritten by the
	 * next one. It lives outside relatedSources, so closeRelatedSources closes it separately.
	 */
	private RelatedSource pushRestoreRelatedSource;
	private final CapacityManager capacityManager;
	/**
	 * Zero means no refusal streak is running; otherwise this holds the wall-clock time of the
	 * first refused write in the current streak.
	 */
	private long notOkToBackupTimestamp;
	/**
	 * The manifest opened by backupStarted for the length of one backup run. Every write method
	 * goes through it, and closeBackupManifest nulls it.
	 */
	private ClientManifest2 backupManifest;
	/**
	 * Makes migrateManifest enqueue its work item only once. Only reset clears it, so a new
	 * migration can be queued after a disconnect.
	 */
	private boolean migrationEnqueued;
	/**
	 * Re-read from configuration at each backupStarted. When true, saveBackupData recomputes an
	 * MD5 of every incoming block before it stores the block.
	 */
	private boolean checksumIncomingBackupData;

	/**
	 * Leaves capacityManager null. capacity checks, isOkToBackup and the capacity forwarding
	 * methods dereference it, so they assume the package constructor was used.
	 */
	protected BackupServer() {
		this.capacityManager = null;
	}

	BackupServer(final BackupEntityContext entityContext, final boolean usingForBackup) {
		super(entityContext, usingForBackup);
		// The capacity manager is told whether this destination is hosted, and toString prints it
		// only when it is not.
		this.capacityManager = new CapacityManager(this, super.getBackupManager().isHostedDestination());
	}

	@Override
	protected ServerSyncHandler initSyncHandler(final BackupEntity backupEntity) {
		// The handler is built around this server rather than around the entity argument it is
		// passed.
		return new ServerSyncHandler(this);
	}

	/**
	 * CONNECT this session with the handler.
	 */
	@Override
	void connect(final Session session) {
		// Receivers are registered only after super.connect has run. Client messages are routed
		// through a BackupServerMessageReceiver and sync messages go to this entity's sync
		// handler, each keyed by its message interface.
		super.connect(session);
		// Set client message receiver
		session.setMessageReceiver(new MessageReceiverProxy(new BackupServerMessageReceiver(this)),
				IBackupClientMessage.class);
		// Set sync message receiver
		session.setMessageReceiver(new MessageReceiverProxy(this.getSyncHandler()), IBackupClientSyncMessage.class);
	}

	/**
	 * RESET
	 */
	@Override
	protected void reset() {
		// Stop any remote restore first, then end any backup with a DISCONNECT code. backupStopped
		// does nothing unless a backup is running, so the manifest is closed again here for the
		// case where none was. Clearing migrationEnqueued lets a later migrateManifest queue new
		// work.
		stopRemoteRestore(false);
		backupStopped(null, BackupStopCode.DISCONNECT);
		this.migrationEnqueued = false;
		closeBackupManifest();
		super.reset();
	}

	@Override
	public void closeEntity() {
		// Both restore queues are stopped before related managers are released, because a remote
		// restore can be reading a related or push-restore source's manifest manager.
		stopRemoteRestore(false);
		stopLocalRestore(false);
		closeRelatedSources();
		super.closeEntity();
	}

	/**
	 * AUTHORIZE
	 */
	@Override
	void authorize() {
		// Adds nothing to the base authorization and is kept as an override point.
		super.authorize();
	}

	@Override
	public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
		// The base class records the stats first; they are only forwarded when they are marked for
		// remote sending and a session is connected.
		super.setArchiveMaintenanceStats(stats);
		try {
			if (stats.isSendRemote() && isConnected()) {
				final boolean direct = isDirect();
				if (direct) {
					// On a direct session the message is built from Serializer.copy of the stats
					// instead of the live object the caller still holds.
					stats = (ArchiveMaintenanceStats) Serializer.copy(stats);
				}
				sendMessage(new ArchiveMaintenanceMessage(stats));
			}
		} catch (final MessagingClosed e) {
			// A closed session only logs at trace level, and any other failure only logs at debug
			// level. Neither case closes the session, unlike most send paths in this class.
			log.trace(msg("Session closed sending maintaining message. " + stats));
		} catch (final Throwable e) {
			log.debug(msg("Exception sending maintaining message! " + stats + ", " + e));
		}
	}

	/**
	 * SET whether server will be in USE for backup.
	 */
	@Override
	public synchronized boolean setUsingForBackup(final boolean usingForBackup, final boolean okToDeleteManifest) {
		// Acts only when the base class reports a real change. Turning use off ends any backup
		// with NOT_USING and -1 for both last-backup times. Turning it on reports
		// LICENSE_LIMIT_REACHED if the source is locked down or hard-blocked. If the source is
		// neither, nothing is sent here, and readiness is left to later checks.
		final boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
		if (changed) {
			if (!usingForBackup) {
				// If server going to FALSE then stop any backup
				log.info(msg("No longer using for backup, stopping any current backup..."));
				backupStopped(null, BackupStopCode.NOT_USING, -1, -1);
			} else {
				// Going to TRUE
				// Check HOSTED lockout
				final boolean blocked = getBackupManager().isLockedDown(getRemoteId());
				if (blocked) {
					log.debug(msg("setUsingForBackup(): Server is locked down."));
					backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
				} else {
					// Check HOSTED blocked
					final boolean hardBlocked = getBackupManager().isBlocked(getRemoteId());
					if (hardBlocked) {
						backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Return the RemoteRestoreQueue
	 */
	public RemoteRestoreQueue getRemoteRestoreQueue() {
		return this.remoteRestoreQueue;
	}

	/**
	 * GET RESTORE JOB
	 */
	public RestoreJob getRestoreJob() {
		// Returns null when no local restore queue exists.
		if (this.localRestoreQueue != null) {
			return this.localRestoreQueue.getRestoreJob();
		}
		return null;
	}

	/**
	 * IN USE?
	 */
	@Override
	public boolean isInUse() {
		// A running local restore counts as use even when the base class reports idle.
		return super.isInUse() || isLocalRestoring();
	}

	public boolean isOkToRemove() {
		// Removal is refused while the entity is in use, while its archive is being maintained, or
		// while its not-ready code is MANIFEST_MOVED, which marks a migration in progress.
		if (isInUse() || isArchiveBeingMaintained()) {
			return false;
		}
		final BackupNotReadyCode code = getStats().getBackupNotReadyCode();
		if (code != null) {
			final boolean migrating = code.equals(BackupNotReadyCode.MANIFEST_MOVED);
			if (migrating) {
				return false;
			}
		}
		return true;
	}

	/**
	 * RESTORING DATA?
	 */
	public boolean isLocalRestoring() {
		// True only while the queue exists and reports itself running. isRestoreJob below checks
		// existence alone.
		return (this.localRestoreQueue != null && this.localRestoreQueue.isQueueRunning());
	}

	public boolean isRestoreJob() {
		return this.localRestoreQueue != null;
	}

	public RestoreStats getLocalRestoreStats() {
		if (this.localRestoreQueue != null) {
			return this.localRestoreQueue.getLocalRestoreStats();
		}
		return null;
	}

	public LocalRestoreQueue getLocalRestoreQueue() {
		return this.localRestoreQueue;
	}

	/**
	 * CHECK MANIFEST
	 */
	@Override
	public boolean checkManifestInitialization() {
		// When the manifest is initialized but the entity is not yet ready, readiness is reported
		// with a carried code. An existing MANIFEST_MIGRATION_NEEDED code is kept; any other code,
		// or none, becomes MANIFEST_NOT_INITIALIZED. The public backupReady still gates on the
		// manager being started and on the rules, so the result can end up not ready.
		final boolean initialized = super.checkManifestInitialization();
		if (initialized) {
			if (!isBackupReady()) {
				BackupNotReadyCode code = getStats().getBackupNotReadyCode();
				if (code == null || !BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED.equals(code)) {
					// Example: a current code of BUSY is replaced here by
					// MANIFEST_NOT_INITIALIZED, so the ready message carries the initialization
					// code rather than the stale one.
					code = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
				}
				backupReady(code);
			}
		} else {
			backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
			// Make sure new files are all closed
			getManifestMgr().closeFiles();
		}
		return initialized;
	}

	/**
	 * PERIODIC CHECK
	 */
	@Override
	public void performPeriodicCheck() {
		// If the manifest manager isn't usable yet, no sense in checking anything else here...
		final boolean usable = getManifestMgr().isUsable();
		// Nothing below, including the super call, runs until the manifest manager is usable.
		if (!usable) return;

		if (isUsingForBackup()) {
			// Only interested in stats if *in use* for backup...
			final BackupStats stats = getStats();

			// Initialize manifest and re-source to pick up changes in source info
			final boolean initialized = getManifestMgr().isInitializedWithoutConfirming();
			final BackupArchiveProperties props = getManifestMgr()
					.getPropertiesWithoutInitializing();
			// While migration is pending the initialization check is skipped, which leaves a
			// MANIFEST_MIGRATION_NEEDED state in place.
			final boolean migrationNeeded = props != null && props.isMigrationNeeded();
			if (!migrationNeeded) {
				final BackupNotReadyCode code = stats.getBackupNotReadyCode();
				final boolean notInitializedCode = code != null && BackupNotReadyCode.MANIFEST_NOT_INITIALIZED.equals(code);
				// The check runs again either when the manifest is not yet initialized or when
				// stats still show MANIFEST_NOT_INITIALIZED after initialization, so a stale
				// not-ready state that was never sent is corrected.
				if (!initialized || notInitializedCode) {
					// This manifest might not have been initialized and not messaged to client
					// => Might happen if disabled using, uninitialized and reenabled
					log.debug("Checking manifest initialization for source " + getSourceId());
					checkManifestInitialization();
				}
			}

			// Still out of space?
			if (stats.isOutOfSpace()) {
				// Perhaps it's time to check capacity again
				final long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
				// 1800000 ms is thirty minutes. Example: out of space recorded at 10:00; checks at
				// 10:29 leave it alone, and the first check at or after 10:30 clears it and
				// recomputes capacity, which may mark it out of space again.
				if (duration >= 1800000L) { // 1/2 hour
					// Clear out-of-space
					setOutOfSpace(null);
					// Refresh capacity (CAN CHANGE OUT OF SPACE STATUS)
					checkCapacity();
				}
			}
		}

		// Still connected but haven't received a ready check in a while?
		if (isConnected()) {
			// The ready-check time is set by checkBackupReadiness, so this measures how long the
			// client has gone without sending one.
			final long duration = System.currentTimeMillis() - getReadyCheckTime();
			// 86400000 ms is one day. The session is closed only when strictly more than that has
			// passed.
			final boolean expired = duration > 86400000L; // 1 DAY
			if (expired) {
				log.info(msg("Failed to receive backup ready check, disconnecting...duration=" + duration));
				// The 100 ms delay gives the close time to settle before the reduce job and super
				// run.
				closeSession();
				// Force a small delay for the session close to catch up
				ThreadUtils.delay(100);
			}
		}

		// Asks, at normal priority, for a maintenance job on every periodic pass while the archive
		// is reducing. backupStopped and restoreStopped ask for it at high priority.
		enqueueReduceJob(false);

		// Call super...
		super.performPeriodicCheck();
	}

	/**
	 * Queues nothing unless the entity is used for backup, archive properties have been loaded and
	 * they say a reduce is in progress. Properties are read without initializing, so an unloaded
	 * archive yields null here and nothing is queued.
	 */
	public void enqueueReduceJob(final boolean priority) {
		if (isUsingForBackup()) {
			final BackupArchiveProperties props = getManifestMgr()
					.getPropertiesWithoutInitializing();
			if (props != null) {
				final boolean reducing = props.isReducing();
				if (reducing) {
					final boolean userRequested = props.isUserRequested();
					// Only server-side properties carry a maintenance-required flag; any other
					// properties type counts as not required.
					final boolean required = props instanceof BackupServerProperties ? ((BackupServerProperties) props)
							.isMaintenanceRequired() : false;
					// Enqueue a maintenance job which will be processed at a later point
					getBackupManager().getMaintenanceManager().addMaintJob(getSourceId(), getTargetId(), userRequested,
							priority, required, null);
				}
			}
		}
	}

	/**
	 * Compares the client's view of readiness, where a null code means ready, with what
	 * BackupNotReadyRules computes now. They match when both sides are ready, or when both are not
	 * ready with the same code. Example: the client reports ready but the rules return BUSY, so
	 * there is a mismatch and the not-ready state is sent again.
	 */
	public void checkBackupReadiness(final BackupNotReadyCode notReadyCode) {
		// Refresh backup readiness
		final boolean ready = notReadyCode == null;
		final BackupNotReadyCode actualNotReadyCode = BackupNotReadyRules.getBackupNotReadyCode(this);
		final boolean actualReady = actualNotReadyCode == null;
		final boolean match = (ready && actualReady)
				|| (!ready && !actualReady && notReadyCode == actualNotReadyCode);
		// Recorded on every call, matched or not. performPeriodicCheck closes the session when
		// this time grows more than a day old.
		setReadyCheckTime();
		if (log.isInfoEnabled()) {
			final StringBuilder sb = new StringBuilder(getIdPair()).append(" Backup readiness check ");
			sb.append(match ? "OK" : "MISMATCH");
			sb.append(", ready=").append(ready);
			if (!ready) {
				sb.append(", notReadyCode=").append(notReadyCode);
			}
			if (!match) {
				sb.append(", actualReady=").append(actualReady);
				sb.append(", actualNotReadyCode=").append(actualNotReadyCode);
			}
			// A match is logged in short form; a mismatch is logged in full with both views.
			log.info(match ? msgShort(sb.toString()) : msg(sb.toString()));
		}

		if (!match) {
			// When the actual state is ready, NOT_AVAILABLE is passed only as the code carried by
			// the ready message.
			backupReady(actualReady, (actualNotReadyCode == null) ? BackupNotReadyCode.NOT_AVAILABLE
					: actualNotReadyCode);
		}
	}

	/**
	 * backupReady
	 */
	private void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
		// Single path for every readiness change: it decides the final state, updates the base
		// class, fires an event and messages the client. A closed session is only logged, while
		// any other failure closes the session through logAndClose.
		try {
			if (ready) {
				// A ready request is overridden when the rules still find a reason not to be
				// ready, and that rule code replaces the one the caller passed.
				final BackupNotReadyCode actual = BackupNotReadyRules.getBackupNotReadyCode(this);
				if (actual != null) {
					ready = false;
					notReadyCode = actual;
				}
			} else if (isChild() && notReadyCode != null) {
				// For a child, DISABLED or BUSY is reported as ready
				if (notReadyCode == BackupNotReadyCode.DISABLED || notReadyCode == BackupNotReadyCode.BUSY) {
					// Example: a child entity told it is not ready with BUSY becomes ready, and it
					// sends a ready message that still carries BUSY.
					ready = true;
				}
			}
			log.info(msg("Informing of backup readiness - ready=" + ready + ", notReadyCode=" + notReadyCode));
			IBackupServerMessage msg = null;
			if (ready) {
				super.backupReady(notReadyCode);
				sendEvent(new BackupReadyEvent(this));
				msg = new BackupReadyMessage(notReadyCode);
			} else {
				super.backupNotReady(notReadyCode);
				// A remote restore cannot continue once backup is not ready, so it is stopped
				// before the event and message go out.
				stopRemoteRestore(false);
				sendEvent(new BackupNotReadyEvent(this, notReadyCode));
				msg = new BackupNotReadyMessage(notReadyCode);
			}
			// Send IF authorized
			if (isAuthorized()) {
				sendMessage(msg);
			} else {
				log.debug(msg("backupReady(): BackupServer not authorized, ready="
						+ ready + ", notReadyCode=" + notReadyCode));
			}
		} catch (final MessagingClosed e) {
			log.debug(msg("Session closed sending backup (not)ready message. ready=" + ready + ", notReadyCode="
					+ notReadyCode));
		} catch (final Throwable e) {
			logAndClose("Exception sending backup (not)ready message! ready=" + ready + ", notReadyCode="
					+ notReadyCode, e);
		}
	}

	@Override
	public void backupNotReady(final BackupNotReadyCode notReadyCode) {
		// A not-initialized or moved manifest cannot keep being maintained, so any maintenance job
		// is interrupted before not-ready is reported.
		if (notReadyCode == BackupNotReadyCode.MANIFEST_NOT_INITIALIZED
				|| notReadyCode == BackupNotReadyCode.MANIFEST_MOVED) {
			interruptMaintaining();
		}
		backupReady(false, notReadyCode);
	}

	@Override
	public void backupReady(final BackupNotReadyCode notReadyCode) {
		// Ready is requested only when the backup manager has started. Otherwise the same code
		// goes out as a not-ready report.
		backupReady(getBackupManager().isStarted(), notReadyCode);
	}

	/**
	 * SYNCHRONIZE
	 */
	public void validateManifest(final MD5Value sourceTxLogChecksum, final long sourceLastBlockNum,
			final MD5Value sourcePropertiesChecksum, final long sourcePathsLastModifiedSum,
			final boolean selectedForBackup) {
		// Answers a client sync request by comparing four facts about its manifest with the local
		// copy: transaction-log checksum, last block number, source-identity properties checksum
		// and the sum of path modification times. If all four agree, the sync handler closes and
		// backup can go on. Otherwise the handler opens with the failed flags and the client is
		// told what to resend. Every early exit sends the cancel result so the client is never
		// left waiting.
		log.info(msg("SYNC:: Received validate manifest request" + "...sourceTxLogChecksum=" + sourceTxLogChecksum
				+ ", sourceLastBlockNum=" + sourceLastBlockNum + ", sourcePropertiesChecksum="
				+ sourcePropertiesChecksum + ", sourcePathsLastModifiedSum=" + sourcePathsLastModifiedSum
				+ ", selectedForBackup=" + selectedForBackup));
		try {
			final ServerManifestManager mgr = getManifestMgr();
			// Check manifest initialization
			checkManifestInitialization();
			// NOT READY?
			if (!isBackupReady()) {
				log.info(msg("SYNC:: NOT READY after initialization check: Skipping validate manifest"));
				// The stored code is sent again so the client learns why validation was skipped.
				backupNotReady(getStats().getBackupNotReadyCode());
				cancelValidating();
				return;
			}
			// REDUCING?
			if (isArchiveBeingMaintained()) {
				// Only continue if in step 1
				BackupArchiveProperties.ReduceState reduceState = mgr.getProperties().getReduceState();
				// Steps 2 and 3 of a reduce are not interrupted. The client is told
				// MANIFEST_MAINTENANCE and must ask again later.
				if (reduceState == BackupArchiveProperties.ReduceState.STEP_2_PRUNE_BLOCKS
						|| reduceState == BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES) {
					log.info(msg("SYNC:: REDUCE is on STEP_2 or STEP_3, backup not ready! reduceState=" + reduceState));
					backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
					cancelValidating();
					return;
				} else {
					// Maintaining STEP one...interrupt
					final boolean ok = interruptMaintaining();
					if (!ok) {
						// Cancel validating
						cancelValidating();
						return;
					}
				}
			}
			//
			// VALIDATE
			//
			final long now = System.currentTimeMillis();
			// All flags start true, and only the comparisons below can clear them.
			boolean txValid = true;
			boolean bmfValid = true;
			boolean propsValid = true;
			boolean pathsValid = true;
			// Get manifest
			final ClientManifest2 manifest = mgr.openManifest();
			if (manifest != null) {
				try {
					// Validating
					setValidating(true);
					// Get target manifest info relevant to validation
					final long targetLastBlockNum = manifest.getBlockManifest().getLastBlockNum();
					final MD5Value targetTxLogChecksum = manifest.getTxLog().getChecksum();
					final MD5Value targetPropertiesChecksum = mgr.getServerProperties()
							.getBackupSourceIdentityProperties().getChecksum();
					final long targetPathsLastModifiedSum = mgr.getProperties().getBackupPathsLastModifiedSum();
					//
					// Validate
					txValid = sourceTxLogChecksum.equals(targetTxLogChecksum);
					if (txValid) {
						// NORMAL CHECK: Replace Manifest?
						final boolean replaceManifest = mgr.getServerProperties().isReplaceManifest();
						if (replaceManifest) {
							log.info(msg("SYNC:: Replace manifest INDICATED."));
							// A stored replace-manifest flag fails the transaction check even when
							// the checksums agree, which forces a full resync.
							txValid = false;
						}
					}
					// Block numbers must be equal exactly; a client that is ahead or behind is
					// equally invalid.
					bmfValid = sourceLastBlockNum == targetLastBlockNum;
					propsValid = sourcePropertiesChecksum.equals(targetPropertiesChecksum);
					if (!propsValid) {
						// Source checksum may match the properties without password and keys;
						// if so, remove them here and compare again
						final MD5Value nullPasswordChecksum = mgr.getServerProperties()
								.getBackupSourceIdentityProperties()
								.getChecksumWithNullPasswordAndKeys();
						// Example: the client's checksum differs from the stored properties but
						// equals the checksum computed without password and keys. The stored data
						// key, its QA copy and the user password are then removed and saved, and
						// the comparison is repeated against the new checksum.
						if (sourcePropertiesChecksum.equals(nullPasswordChecksum)) {
							mgr.getServerProperties().removeSecureDataKey().removeSecureDataKeyQA().removeUserPassword()
									.store();
							final MD5Value propChecksumPostRemoval = mgr.getServerProperties()
									.getBackupSourceIdentityProperties()
									.getChecksum();
							propsValid = sourcePropertiesChecksum.equals(propChecksumPostRemoval);
						}
					}

					pathsValid = sourcePathsLastModifiedSum == targetPathsLastModifiedSum;
					if (pathsValid) {
						// Paths are valid only if REMOTE copies exist.
						final boolean hasRemoteBackupPaths = mgr.hasSecurePathSets();
						final boolean hasRemoteRetentionPolicy = mgr.hasRemoteRetentionPolicy();
						// If archive is missing remote backup/retention paths, then it needs synched
						if (!hasRemoteBackupPaths || !hasRemoteRetentionPolicy) {
							log.info(msg("SYNC:: Missing remote paths or policy"
									+ "...hasRemoteBackupPaths=" + hasRemoteBackupPaths
									+ ", hasRemoteRetentionPolicy="
									+ hasRemoteRetentionPolicy));
							pathsValid = false;
						}
					}
					log.info(msg("SYNC:: Validating file manifest result...txValid=" + txValid + ", bmfValid=" + bmfValid
							+ ", propsValid=" + propsValid + ", pathsValid=" + pathsValid + ", targetLastBlockNum="
							+ targetLastBlockNum));
					boolean replace = false;
					if (txValid && bmfValid && propsValid && pathsValid) {
						// Manifest validated
						setValidating(false);
						// Manifest validated...mark manifest flag
						manifest.manifestValidated(now);
						// We're done with manifest stuff...close sync handler
						closeSyncHandler();
						// If reducing, set new keep state
						final BackupArchiveProperties props = mgr.getProperties();
						// A reducing archive keeps its stored keep-block state for incoming
						// writes; otherwise the state is reset to 0.
						if (props.isReducing()) {
							final byte keepBlockState = props.getKeepBlockState();
							setKeepBlockState(keepBlockState, "validateManifest(): reducing");
							log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
						} else {
							setKeepBlockState((byte) 0, "validateManifest(): not reducing");
						}
					} else {
						log.info(msg("SYNC:: Manifest invalid, init sync " + (!txValid ? "; sourceTxLogChecksum="
								+ sourceTxLogChecksum + ", targetTxLogChecksum=" + targetTxLogChecksum : "")
								+ (!bmfValid ? "; sourceLastBlockNum=" + sourceLastBlockNum + ", targetLastBlockNum="
										+ targetLastBlockNum : "")
								+ (!propsValid ?
										"; sourcePropertiesChecksum=" + sourcePropertiesChecksum
												+ ", targetPropertiesChecksum=" + targetPropertiesChecksum
										: "")
								+ (!pathsValid ?
										"; sourcePathsLastModifiedSum=" + sourcePathsLastModifiedSum
												+ ", targetPathsLastModifiedSum=" + targetPathsLastModifiedSum
										: "")));
						// Init the sync handler with the info
						getSyncHandler().open(now, txValid, bmfValid, propsValid, pathsValid);
						if (!txValid) {
							// SANITY CHECK: LOCAL EMPTY MANIFEST => TELL REMOTE SOURCE REPLACE MANIFEST
							if (manifest.getTxLog().getNumRecords() == 0) {
								log.warn(msg("SYNC:: Empty local manifest! Telling remote source to replace manifest!"));
								replace = true;
							} else {
								// NORMAL CHECK: Replace Manifest?
								final boolean replaceManifest = mgr.getServerProperties().isReplaceManifest();
								if (replaceManifest) {
									log.info(msg("SYNC:: Replace manifest INDICATED."
											+ " Telling remote source to replace manifest!"));
									replace = true;
								}
							}
						}
					}
					// Send result back
					sendMessage(new ValidateManifestResultMessage(txValid, bmfValid, propsValid, pathsValid,
							targetLastBlockNum, now, replace, targetTxLogChecksum));
					// Send stats chg
					sendBackupStatsToRemote();
					// Capacity is checked only once validation has finished, which means only on
					// the full-match path.
					if (!isValidating()) {
						// Using this to sync up free space
						final OutOfSpaceStats oos = capacityManager.checkCapacity(true);
						if (oos != null) {
							log.info(msg("SYNC:: OUT OF SPACE"));
							setOutOfSpace(oos);
						}
					}
				} catch (final FileLockException e) {
					final String msg = msg("SYNC:: FileLockException during validateManifest, sending backup NOT ready! " + e);
					log.warn(msg, new DebugException(msg, e));
					backupNotReady(BackupNotReadyCode.EXCEPTION);
					cancelValidating();
				} finally {
					// Close manifest
					mgr.closeManifest(manifest);
					// NO LONGER IN USE FOR BACKUP
					if (!isValidating() && !selectedForBackup) {
						// Files are kept open while a sync is still pending or while the client
						// has this target selected for backup.
						mgr.closeFilesIfUnused();
					}
				}
			} else {
				// Not initialized
				log.info(msg("SYNC:: Failed to get open manifest: Skipping validate manifest!"));
				// A null manifest from openManifest is treated as uninitialized.
				backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
				cancelValidating();
			}
		} catch (final Throwable e) {
			// Log and close with manifest check
			logAndCloseWithManifestCheck("SYNC:: Exception validating manifest!", e);
		}
	}

	/**
	 * Validate canceled; send result message.
	 * 
	 * @throws MessageException
	 */
	private void cancelValidating() throws MessageException {
		// The single-argument result is the reply for every skipped or cancelled validation.
		sendMessage(new ValidateManifestResultMessage(true));
	}

	/**
	 * Returns true when nothing was being maintained or when the interrupt cleared the flag. If
	 * maintenance still shows as running afterwards, the session is closed and false is returned.
	 */
	public boolean interruptMaintaining() {
		if (isArchiveBeingMaintained()) {
			log.info(msg("Maintaining, interrupting..."));
			getBackupManager().getMaintenanceManager().interruptMaintJob(getSourceId(), getTargetId());
			log.info(msg("Maintaining, interrupted"));
			// Make sure it worked
			if (isArchiveBeingMaintained()) {
				final DebugException d = new DebugException(
						msg("SYNC:: Still marked as maintaining after interrupt, setting to false!"));
				logAndClose(d.getMessage(), d);
				return false;
			}
		}
		return true;
	}

	//
	// MANIFEST
	//
	@Override
	public void clearManifest() {
		try {
			// Clear manifest
			log.warn(msg("CLEARING MANIFEST!!!"));
			// The result message reports whether the clear succeeded. A disconnected client is
			// only logged.
			boolean ok = getManifestMgr().clear();
			// Send response when done
			sendMessage(new ClearManifestResultMessage(ok));
		} catch (final MessageException e) {
			log.info(msg("Client disconnected when clearing manifest"));
		} catch (final Throwable e) {
			// The cleared event below is still sent after a failure, so listeners see it whatever
			// the outcome.
			logAndClose("Exception clearing manifest!", e);
		}
		// Send backup cleared event
		sendEvent(new BackupClearedEvent(this));
	}

	/**
	 * Compares the client's data-key checksum with the one stored in server properties. When the
	 * two differ, the whole archive is deleted, because the stored data no longer matches the
	 * client's key. When the server has no checksum, nothing is compared and no event is sent.
	 */
	public void dataKeyChanged(final MD5Value clientKeyChecksum) {
		try {
			// Check server vs. client data key checksum
			final BackupServerProperties props = getManifestMgr().getServerProperties();
			final MD5Value serverKeyChecksum = props.getDataKeyChecksum();
			if (serverKeyChecksum == null) {
				log.info(msg("dataKeyChanged: Missing *server* data key checksum."
						+ " clientKeyChecksum=" + clientKeyChecksum));
				// Nothing to compare against
				return;
			}
			// Does client match server
			final boolean match = clientKeyChecksum.equals(serverKeyChecksum);
			if (match) {
				log.info(msg("dataKeyChanged: data key checksums *MATCH*."
						+ " clientKeyChecksum=" + clientKeyChecksum + ", serverKeyChecksum=" + serverKeyChecksum));
			} else {
				log.info(msg("dataKeyChanged: data key checksums *DON'T MATCH*."
						+ " Deleting archive! clientKeyChecksum=" + clientKeyChecksum + ", serverKeyChecksum="
						+ serverKeyChecksum));
				// The event sent after this carries match=false and the manifest path of the
				// deleted archive.
				getManifestMgr().delete();
			}
			sendEvent(new DataKeyChangedEvent(this, match, getManifestMgr().getManifestPath()));
		} catch (final IOException e) {
			// Note, not sending stack trace in msg below...
			log.warn(msg("IOException confirming data key change - clientKeyChecksum=" + clientKeyChecksum));
		} catch (final Throwable e) {
			logAndClose("Exception sending a data key changed - clientKeyChecksum=" + clientKeyChecksum, e);
		}
	}

	public void maintainArchive(final boolean required) {
		try {
			// A user request is queued only while the entity is used for backup; otherwise it is
			// logged and dropped.
			if (isUsingForBackup()) {
				if (required) {
					log.info(msg("REQUIRED MAINTENANCE REQUESTED"));
				}
				getBackupManager().getMaintenanceManager().addUserRequestedMaintJob(getSourceId(), getTargetId(), required);
			} else {
				log.info(msg("Archive maintenance requested but NOT USING!"));
			}
		} catch (final Throwable e) {
			logAndClose("Exception maintaining archive!", e);
		}
	}

	//
	// BACKUP
	//
	@Override
	public void backupStarted(final Long backupSetId) {
		// Each step depends on the previous one: the base class starts the run, the manifest is
		// opened for the writes to come, and the refusal streak and run stats are reset. Capacity
		// is then checked and the stats sent, so the client starts with a fresh free-space figure.
		// A failure anywhere closes the session with a manifest check.
		try {
			super.backupStarted(backupSetId);
			// Open manifest
			this.backupManifest = getManifestMgr().openManifest();
			// Reset our "ok to backup" timestamp
			resetNotOkToBackupTimestamp();
			// Reset backup run stats
			final BackupStats stats = getStats();
			stats.resetBackupRunStats();
			// ALWAYS check capacity when backup starts
			capacityManager.checkCapacity(false);
			// Send remote stats
			sendBackupStatsToRemote();
			// Checksum incoming backups?
			this.checksumIncomingBackupData = getBackupManager().getConfig().checksumIncomingBackupData.getValue();
			if (this.checksumIncomingBackupData) {
				log.info(msgShort("Checksum incoming backup data is TRUE"));
			}
		} catch (final Throwable e) {
			logAndCloseWithManifestCheck("Exception starting backup!", e);
		}
	}

	@Override
	protected BackupStartedEvent getBackupStartedEvent(final BackupServerStats stats, final Long backupSetId) {
		// The started event reports the remaining file and byte counts last reported by the client
		// through setBackupUsageStats.
		int numFilesTodo = stats.getNumRemainingFilesToBackup();
		long numBytesTodo = stats.getNumRemainingSourceBytes();
		return new BackupStartedEvent(this, numFilesTodo, numBytesTodo);
	}

	/**
	 * Records the client's last backup times first, so they are stored even when no backup is
	 * running and the two-argument form does nothing.
	 */
	public void backupStopped(final Long backupSetId, final BackupStopCode stopReasonCode, final long lastBackupTimestamp,
			final long lastCompletedBackupTimestamp) {
		// Update last backup times from client...
		updateLastBackupTimes(lastBackupTimestamp, lastCompletedBackupTimestamp);
		backupStopped(backupSetId, stopReasonCode);
	}

	@Override
	public void backupStopped(final Long backupSetId, final BackupStopCode stopReasonCode) {
		// IF BACKING UP
		if (isBackingUp()) {
			// Backup stopwatch
			final BackupServerStats stats = getStats();
			stats.getSessionStopwatch().stop();
			// Always set estimated free space to -1 to signal unknown
			stats.setEstimatedFreeSpace(-1);
			// Super
			super.backupStopped(backupSetId, stopReasonCode);
			// Send event
			sendEvent(new BackupStoppedEvent(this, stopReasonCode));
			// Send stats chg
			sendBackupStatsToRemote();
			// Enqueue reduce job
			enqueueReduceJob(true);
			// Close manifest
			closeBackupManifest();
			// Clean up after backup
			cleanupAfterBackup();
		}
	}

	/**
	 * Close backup manifest
	 */
	private void closeBackupManifest() {
		// Also reached from reset when no backup ran, so the field may already be null here.
		getManifestMgr().closeManifest(this.backupManifest);
		this.backupManifest = null;
	}

	/**
	 * RESTORE STOPPED
	 */
	@Override
	public void restoreStopped(final RestoreJob job) {
		// A restore may have blocked a pending reduce, so a high-priority reduce job is requested
		// once it ends.
		super.restoreStopped(job);
		// ENQUEUE REDUCE JOB INCASE MANIFEST NEEDS REDUCED
		enqueueReduceJob(true);
	}

	//
	// OUT OF SPACE
	//
	/**
	 * SET OUT OF SPACE
	 */
	@Override
	public boolean setOutOfSpace(final OutOfSpaceStats outOfSpaceStats) {
		// IF CHANGED OR SETTING (EVEN IF IT DIDN'T CHANGE), SEND MSG
		final boolean changed = super.setOutOfSpace(outOfSpaceStats);
		// Setting a value always sends a message, even when it is unchanged; clearing sends one
		// only on a real change. Example: two calls that set the same stats send two messages,
		// while two calls with null send at most one.
		if (changed || (outOfSpaceStats != null)) {
			try {
				if (isConnected()) {
					sendMessage(new OutOfSpaceMessage(outOfSpaceStats));
				}
			} catch (final Throwable e) {
				// A send failure closes the session, but the changed result is still returned.
				logAndClose("Exception sending out of space msg!", e);
			}
		}
		return changed;
	}

	//
	// BACKUP STATS
	//
	/**
	 * SEND REMOTE STATS
	 */
	public void sendBackupStatsToRemote() {
		try {
			// Failures here are logged at trace level and never close the session, since a stats
			// update can be resent later.
			sendMessage(new BackupServerStatsMessage(getStats()));
		} catch (final Throwable e) {
			// Note, not sending stack trace in msg below...
			log.trace(msg("Problem sending remote stats...e=" + e));
		}
	}

	/**
	 * STATS UPDATE FROM CLIENT
	 * 
	 * @param usageStats
	 */
	public void setBackupUsageStats(final BackupUsageStats usageStats) {
		// Usage stats always updated unless different guids specified...
		if (getSourceId() == usageStats.getSourceGuid() && getTargetId() == usageStats.getTargetGuid()) {
			// Update stats reported by client
			final BackupServerStats stats = getStats();
			// Started?
			stats.setBackupSystemStarted(usageStats.isBackupSystemStarted());
			// Scanning?
			final boolean scanning = usageStats.isScanning();
			// Computed before the value is set, so a progress line is logged only when scanning
			// starts or stops.
			final boolean scanningChanged = stats.isScanning() != scanning;
			stats.setScanning(scanning);
			// Scanned? (During as well as after)
			stats.setNumFilesScanned(usageStats.getNumFilesScanned());
			stats.setNumBytesScanned(usageStats.getNumBytesScanned());
			// To backup still?
			stats.setNumRemainingFilesToBackup(usageStats.getNumRemainingFilesToBackup());
			stats.setNumRemainingSourceBytes(usageStats.getNumRemainingSourceBytes());
			// Session completed rate?
			stats.setSessionSourceBytesCompleted(usageStats.getSessionSourceBytesCompleted());
			stats.setSessionCompletedRateInBytesPerSec(usageStats.getSessionCompletedRate());
			//
			// PERIODICALLY UPDATE PROPERTIES WITHOUT INITIALIZING IF INITIALIZED ALREADY...
			//
			final BackupServerProperties p = getManifestMgr().getPropertiesWithoutInitializing();
			if (p != null) {
				p.setNumFilesScanned(usageStats.getNumFilesScanned());
				p.setNumBytesScanned(usageStats.getNumBytesScanned());
				p.setNumRemainingFiles(usageStats.getNumRemainingFilesToBackup());
				p.setNumRemainingBytes(usageStats.getNumRemainingSourceBytes());
				p.setLastBackupTimestamp(usageStats.getLastBackupTimestamp());
				p.setLastCompletedBackupTimestamp(usageStats.getLastCompletedBackupTimestamp());
				try {
					// storePeriodically decides itself whether to write now. A write failure is
					// logged and the stats update goes on.
					p.storePeriodically();
				} catch (final IOException e) {
					// Not fatal, log and continue
					log.warn("Exception storing props: backupId={}", getBackupId(), e);
				}
			}
			if (scanningChanged) {
				log.info(stats.toProgressString());
			}
			// Else it's other stats...
		} else {
			log.info("Reporting other usage stats. " + usageStats);
		}

		// Send event
		sendEvent(new BackupUsageStatsEvent(this, usageStats));
	}

	//
	// SAVE
	//
	/**
	 * SAVE BACKUP DATA
	 */
	public void saveBackupData(final BackupData backupData) {
		// Writes one incoming block into the open manifest and updates received-byte stats and
		// receive timing. Writes refused by isOkToBackup are dropped silently, apart from a debug
		// log and the refusal-streak bookkeeping.
		try {
			final long start = System.currentTimeMillis();
			if (!isOkToBackup()) {
				log.debug(msg("NOT OK TO BACKUP: Skipping save backup data - backupData=" + backupData));
				return;
			}
			// Perform checksum on block?
			if (this.checksumIncomingBackupData) {
				final ByteBuffer buf = backupData.getDataBuffer();
				final byte[] confirm = MD5.generateChecksum(buf);

				if (!ByteArray.equals(confirm, backupData.getBackupChecksum().array())) {
					// Dump block
					final boolean dumpBlock = SystemProperties.getOptionalBoolean("c42.dumpFailedIncomingBlock", false);
					if (dumpBlock) {
						BlockDebugging.dumpBlockForDebugging(getManifestMgr(), backupData, ", confirmChecksum="
								+ ByteArray.asHex(confirm) + ", s=" + getSessionId());
					}
					// Throw exception
					final int bufLen = buf.remaining();
					throw new DebugException("saveBackupData: backup checksum FAILED! "
							+ "calculatedChecksum=" + new MD5Value(confirm)
							+ ", backupData=" + backupData + ", bufLen=" + bufLen + ", lenMatch="
							+ (bufLen == backupData.getBackupLength()) + ", s=" + getSessionId());
				}
			}
			// Add to manifest
			backupManifest.saveBackupData(backupData);
			// Update rate
			gatherRate();
			// Update backup statistics
			final BackupServerStats stats = getStats();
			// Source bytes and backup bytes are counted separately: progress uses the source
			// length and receive timing uses the stored backup length.
			stats.adjustNumSourceBytesReceived(backupData.getSourceLength());
			stats.getReceiveDuration().addTimeAndBytes(System.currentTimeMillis() - start, backupData.getBackupLength());
		} catch (final DataFileTooLargeException e) {
			// Out of space!
			final long dataSize = getManifestMgr().initStats().getDataSize();
			final String msg = msg("Data file TOO LARGE during saveBackupData!"
					+ " Indicating OUT OF SPACE! - dataSize=" + dataSize + ", backupData=" + backupData + ", " + e);
			log.warn(msg, new DebugException(msg, e));
			final OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.DATA_FILE_TOO_LARGE);
			setOutOfSpace(oos);
		} catch (final DataFileClosedException e) {
			log.warn(msg("Data file closed during saveBackupData! - backupData=" + backupData + ", " + e));
			// A closed data file counts as a refused write; the session closes only if refusals
			// last longer than NOT_OK_DURATION.
			notOkToBackup();
		} catch (final Throwable e) {
			// Log and close with manifest check
			logAndCloseWithManifestCheck("Exception saving backup data!", e);
		}
	}

	private void resetNotOkToBackupTimestamp() {
		this.notOkToBackupTimestamp = 0;
	}

	/**
	 * Writes are refused when no backup is running, when capacity reports no space, or when no
	 * manifest is open. Every refusal feeds the refusal-streak timer.
	 */
	private boolean isOkToBackup() {
		boolean ok = true;
		if (!isBackingUp()) {
			ok = false;
		} else if (!capacityManager.hasSpace()) {
			log.debug(msg("OUT OF SPACE!"));
			ok = false;
		} else if (this.backupManifest == null) {
			log.debug(msg("NULL BACKUP MANIFEST! " + this.backupManifest));
			ok = false;
		}
		if (!ok) {
			notOkToBackup();
		}
		return ok;
	}

	/**
	 * Example: the first refusal at t=0 records the time; a refusal at t=4000 ms does nothing; the
	 * first refusal after t=10000 ms closes the session and clears the timestamp, so a new streak
	 * can begin.
	 */
	private void notOkToBackup() {
		final long now = System.currentTimeMillis();
		if (this.notOkToBackupTimestamp == 0) {
			this.notOkToBackupTimestamp = now;
		} else if (now - this.notOkToBackupTimestamp > NOT_OK_DURATION) {
			final String msg = "Not OK to backup duration exceeded."
					+ " duration(ms)=" + (now - this.notOkToBackupTimestamp) + " - CLOSING SESSION!";
			logAndClose(msg, new DebugException(msg));
			resetNotOkToBackupTimestamp();
		}
	}

	/**
	 * SAVE COMPLETE BACKUP FILE
	 */
	public void saveBackupFile(final SecureFileVersion fileVersion, final VersionData versionData) {
		log.trace("saveBackupFile(): idPair={}, fileVersion={}, versionData={}", getIdPair(), fileVersion, versionData);
		try {
			final long start = System.currentTimeMillis();
			if (!isOkToBackup()) {
				log.debug(msg("NOT OK TO BACKUP: Skipping save backup file - fileVersion=" + fileVersion));
				return;
			}
			// Add to manifest
			backupManifest.saveBackupFile(fileVersion, versionData, getKeepBlockState());
			log.trace("{} Saved: {} ({} bytes)",
					getSourceId(),
					fileVersion.getFileId(),
					versionData.getSourceLength());
			// Update rate
			gatherRate();
			// Update backup statistics
			final BackupServerStats stats = getStats();
			// One file finished, so the remaining-files count the client reported drops by one
			// until its next usage report overwrites it.
			stats.adjustNumRemainingFilesToBackup(-1);
			// Only the elapsed time is recorded here; bytes are already counted by saveBackupData.
			stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
		} catch (final DataFileClosedException e) {
			log.warn(msg("Data file(s) closed during saveBackupFile! - fileVersion=" + fileVersion + ", " + e));
			notOkToBackup();
		} catch (final Throwable e) {
			// Log and close with manifest check
			logAndCloseWithManifestCheck("Exception saving a completed backup file!" + " - fileVersion=" + fileVersion, e);
		}
	}

	/**
	 * DELETE BACKUP FILE
	 * 
	 * @param fileVersion
	 */
	public void deleteBackupFile(final SecureFileVersion fileVersion) {
		log.trace("deleteBackupFile(): idPair={}, fileVersion={}", getIdPair(), fileVersion);
		try {
			final long start = System.currentTimeMillis();
			if (!isOkToBackup()) {
				log.debug(msg("NOT OK TO BACKUP: Skipping delete backup file - fileVersion=" + fileVersion));
				return;
			}
			// Add to manifest
			backupManifest.deleteBackupFile(fileVersion);
			// Update rate
			gatherRate();
			// Update backup statistics
			final BackupServerStats stats = getStats();
			stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
		} catch (final DataFileClosedException e) {
			log.warn(msg("Data file(s) closed during deleteBackupFile! - fileVersion=" + fileVersion + ", " + e));
			notOkToBackup();
		} catch (final Throwable e) {
			// Log and close with manifest check
			logAndCloseWithManifestCheck("Exception deleting a backup file - fileVersion=" + fileVersion, e);
		}
	}

	/**
	 * REMOVE BACKUP FILE
	 */
	public void removeBackupFile(final FileId fileId, final long timestamp) {
		log.trace("removeBackupFile(): idPair={}, fileId={}", getIdPair(), fileId);
		try {
			final long start = System.currentTimeMillis();
			if (!isOkToBackup()) {
				log.debug(msg("NOT OK TO BACKUP: Skipping remove backup file - fileId=" + fileId));
				return;
			}
			// Remove from manifest
			backupManifest.removeBackupFile(fileId, timestamp, true/* isClient */);
			// Update rate
			gatherRate();
			// Update backup statistics
			final BackupServerStats stats = getStats();
			stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
		} catch (final DataFileClosedException e) {
			log.warn(msg("Data file(s) closed during removeBackupFile! - fileId=" + fileId + ", " + e));
			notOkToBackup();
		} catch (final Throwable e) {
			// Log and close with manifest check
			logAndCloseWithManifestCheck("Exception during removeBackupFile - fileId=" + fileId, e);
		}
	}

	//
	// RESTORE
	//
	public void startLocalRestore(final RestoreJob job) {
		// The session timestamp is set before any step that can fail, so the job carries it even
		// if the start is logged and abandoned.
		job.setSessionTimestamp(System.currentTimeMillis());
		log.info(msg("Starting a local restore. " + job));
		try {
			// Any earlier local restore is stopped first, so at most one local queue exists.
			stopLocalRestore(false);
			final ManifestManager manager = getManifestManager(job.getSourceId());
			if (manager != null) {
				// Interrupt maintaining
				boolean ok = interruptMaintaining();
				// A failed interrupt is only logged; the restore still starts while maintenance
				// may still be marked as running.
				if (!ok) {
					log.warn(msg("Local Restore: Failed to interrupt maintaining job!"));
				}
				// START
				this.localRestoreQueue = new LocalRestoreQueue(this, manager, job);
				this.localRestoreQueue.start();
			} else {
				log.warn("Local Restore: No ManifestManager found! " + job);
			}
		} catch (final Throwable e) {
			log.error(msg("Exception starting local restore! - e=" + e), e);
		}
	}

	public void stopLocalRestore(final boolean cancelled) {
		stopLocalRestore(cancelled, RESTORE_QUEUE_STOP_DELAY);
	}

	public void stopLocalRestore(final boolean cancelled, final long waitTime) {
		if (this.localRestoreQueue != null) {
			log.info(msg("Stopping a local restore. waitTime=" + waitTime));
			this.localRestoreQueue.stop(cancelled, waitTime);
			this.localRestoreQueue = null;
		}
	}

	/**
	 * Starts an outbound restore for the client. When hosted restore permission is missing, or no
	 * initialized manager can be found, the client is sent a restore-not-ready message and nothing
	 * starts. Any other failure is only logged, and the session stays open.
	 */
	public void startRemoteRestore(final SecureRestoreJob job) {
		try {
			// Hosted restore while permission is revoked?
			final boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(job.getSourceId());
			if (!hostedPerm) {
				log.warn(msg("HOSTED permission missing when starting restore - " + job));
				sendMessage(new RestoreNotReadyMessage());
				return;
			}
			log.info(msg("Starting a remote restore. " + job));
			job.setLocalRestore(false);
			// Any earlier remote restore is stopped first, so at most one remote queue runs.
			stopRemoteRestore(false);
			final ManifestManager manager = getManifestManagerForRestore(job);
			if (manager != null) {
				// Interrupt maintaining
				boolean ok = interruptMaintaining();
				if (!ok) {
					log.warn(msg("Remote Restore: Failed to interrupt maintaining job!"));
				}
				// START
				getBackupManager().setCurrentBackupEntitySiteLocal(isSiteLocal(), "Outbound restore for " + this);
				this.remoteRestoreQueue = new RemoteRestoreQueue(this, manager, job);
				this.remoteRestoreQueue.start();
			} else {
				log.warn(msg("Remote Restore: No ManifestManager found! Remote restore NOT READY! " + job));
				sendMessage(new RestoreNotReadyMessage());
			}
		} catch (final Throwable e) {
			log.error(msg("Exception starting remote restore! - e=" + e), e);
		}
	}

	/**
	 * An ordinary restore uses this source's manager or a registered related source's manager. A
	 * push restore uses a fresh related source built from the identity that the backup manager
	 * validates. If validation fails, null is returned and the caller reports not ready.
	 */
	private ServerManifestManager getManifestManagerForRestore(final RestoreJob job) {
		final PushRestorePacket pushRestorePacket = job.getPushRestorePacket();
		// Not a push restore => stored manifest manager for restore source id
		if (pushRestorePacket == null) {
			return getManifestManager(job.getSourceId());
		}
		// else => related source
		final IBackupIdentity otherIdentity = getBackupManager().validatePushRestoreJob(job);
		if (otherIdentity != null) {
			pushRestoreRelatedSource = new RelatedSource(otherIdentity);
			return pushRestoreRelatedSource.getManager();
		}
		return null;
	}

	public void stopRemoteRestore(final boolean cancelled) {
		stopRemoteRestore(cancelled, RESTORE_QUEUE_STOP_DELAY);
	}

	public void stopRemoteRestore(final boolean cancelled, final long waitTime) {
		// A local copy is used, so the field is read once even if another thread clears it during
		// the stop.
		final RemoteRestoreQueue rrq = this.remoteRestoreQueue;
		if (rrq != null) {
			log.info(msg("Stopping a remote restore. waitTime=" + waitTime));
			// The reference is cleared only after stop returns, which can take up to waitTime
			// milliseconds.
			rrq.stop(cancelled, waitTime);
			this.remoteRestoreQueue = null;
		}
	}

	// Set this file as being hardlinked.
	public void remoteRestoreFileHardlinked(final FileId fileId) {
		// Does nothing when no remote restore is running.
		final RemoteRestoreQueue rrq = this.remoteRestoreQueue;
		if (rrq != null) {
			rrq.remoteRestoreFileHardlinked(fileId);
		}
	}

	//
	// CAPACITY HANDLING
	//
	/**
	 * SET ALLOTTED CAPACITY
	 */
	public void setAllottedCapacity(final long allotted, final boolean allRelated) {
		// Forward to capacity manager
		this.capacityManager.setAllottedCapacity(allotted, allRelated);
	}

	/**
	 * CHECK CAPACITY
	 */
	public void checkCapacity() {
		// Forward to capacity manager
		this.capacityManager.checkCapacity();
	}

	/**
	 * GET ESTIMATED FREE SPACE
	 */
	public long getEstimatedFreeSpace() {
		// Forward to capacity manager
		return this.capacityManager.getEstimatedFreeSpace();
	}

	//
	// MANIFEST HANDLING
	//
	/**
	 * UPDATE MANIFEST PATH
	 * 
	 * @param manifestPath
	 * @throws IOException
	 */
	public void updateManifestPath(final String manifestPath) throws IOException {
		// Get current manifest path
		final String oldManifestPath = getManifestMgr().getManifestPath();
		// Paths are compared as File objects rather than raw strings, so only a different path
		// triggers setManifestPath.
		final File oldFile = new File(oldManifestPath);
		final File newFile = new File(manifestPath);
		// IF MANIFEST PATH HAS CHANGED
		if (!oldFile.equals(newFile)) {
			setManifestPath(manifestPath);
		} else {
			// Ignore
			if (log.isTraceEnabled()) {
				log.trace("Manifest path is the same...no change necessary." + " - this=" + this);
			}
		}
	}

	/**
	 * SET MANIFEST PATH
	 * 
	 * @param manifestPath
	 * @throws IOException
	 */
	public void setManifestPath(final String manifestPath) throws IOException {
		final ManifestManager mm = getManifestMgr();
		final String oldManifestPath = mm.getManifestPath();
		log.info("Changing the manifest path." + " manifestPath=" + manifestPath + ", oldManifestPath="
				+ oldManifestPath + ", this=" + this);
		// BACKUP NOT READY
		final boolean skip = ("NULL_MANIFEST_PATH".equals(oldManifestPath)) && LangUtils.hasValue(manifestPath);
		if (!skip) {
			backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
		}
		// Set path
		mm.setNewManifestPath(manifestPath);
		// If in use then re-initialize
		if (isUsingForBackup()) {
			log.debug(msg("New manifest path; re-initializing."));
			// Re-initialization happens only while the entity is used for backup; otherwise the
			// new path is set and used later.
			mm.initialize();
		}
		// Clear out-of-space
		setOutOfSpace(null);
		// BACKUP READY
		if (!skip) {
			backupReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
		}
	}

	/**
	 * PRUNE FILE HISTORIES
	 */
	public boolean pruneFileHistories() {
		if (isUsingForBackup()) {
			// Pruning runs later as queued work; true means it was queued, not that it finished.
			getBackupManager().enqueueBackupWork(new PruneFileHistoriesWork(this));
			// We're OK if we're in use...
			return true;
		}
		return false;
	}

	/**
	 * Returns null, after logging, when no key is stored or when reading properties fails; it
	 * never throws.
	 */
	public SecureDataKey getSecureDataKey() {
		try {
			// Try to get the secure data key
			final BackupServerProperties props = getManifestMgr().getServerProperties();
			final SecureDataKey key = props.getSecureDataKey();
			if (key != null) {
				return key;
			}
			log.info(msg("No secureDataKey!"));
		} catch (final Throwable e) {
			// Log exception
			final String msg = msg("Exception getting secure data key! " + e);
			log.warn(msg, new DebugException(msg, e));
		}
		return null;
	}

	//
	// RELATED MANIFESTS
	//
	/**
	 * GET MANIFEST MANAGER
	 * 
	 * @param sourceId
	 */
	private ServerManifestManager getManifestManager(final long sourceId) {
		// This server's own source id uses the entity's manager, and any other id uses the
		// related-source map. Any manager found is initialized before it is returned, and one that
		// fails to initialize yields null, which query callers report as NOT_INITIALIZED.
		ServerManifestManager mgr = null;
		if (getSourceId() == sourceId) {
			// Return manifest for this server
			mgr = super.getManifestMgr();
		} else {
			// Return any related manager
			mgr = getRelatedManifestManager(sourceId);
		}
		if (mgr != null) {
			// If not initialized, ignore...
			if (!mgr.initialize()) {
				log.warn(msg("ManifestManager is NOT initialized for sourceId=" + sourceId));
				return null;
			}
		}
		return mgr;
	}

	public void addRelatedSources(final Collection<IBackupIdentity> sources) throws IOException {
		for (final IBackupIdentity source : sources) {
			addRelatedSource(source);
		}
	}

	public void addRelatedSource(final IBackupIdentity source) throws IOException {
		// A second add for the same guid replaces the earlier entry, dropping its manager
		// reference without releasing it here.
		final String key = BackupId.getIdPair(source.getGuid(), this.getTargetId());
		synchronized (this.relatedSources) {
			log.trace(msg("Adding a related source=" + source));
			this.relatedSources.put(key, new RelatedSource(source));
		}
	}

	private ServerManifestManager getRelatedManifestManager(final long sourceId) {
		final String key = BackupId.getIdPair(sourceId, getTargetId());
		// The related map should never hold this entity's own id pair; own-source lookups go
		// through getManifestManager.
		assert !getIdPair().equals(key);
		final ServerManifestManager manager;
		synchronized (this.relatedSources) {
			final RelatedSource entry = this.relatedSources.get(key);
			manager = entry != null ? entry.getManager() : null;
		}
		return manager;
	}

	/**
	 * CLOSE RELATED SOURCES
	 */
	private void closeRelatedSources() {
		// Close related managers
		final Collection<RelatedSource> copy = getRelatedSources();
		// Closed from a copy, so the map lock is not held while managers release.
		for (final RelatedSource related : copy) {
			related.closeManager();
		}
		closePushRestoreRelatedSource();
	}

	private void closePushRestoreRelatedSource() {
		final RelatedSource rs = pushRestoreRelatedSource;
		if (rs != null) {
			rs.closeManager();
		}
	}

	/**
	 * GET RELATED SOURCES
	 * 
	 * @return Collection<RelatedSource>
	 */
	public Collection<RelatedSource> getRelatedSources() {
		// The copy lets callers iterate and close managers without holding the map lock.
		synchronized (this.relatedSources) {
			return new ArrayList<RelatedSource>(this.relatedSources.values());
		}
	}

	/**
	 * Asking each related source for its manager creates one if none exists yet; sources without a
	 * manifest path add nothing.
	 */
	public long getSizeOfAllRelatedManifests() throws IOException {
		long total = getManifestMgr().getManifestSize();
		final Collection<RelatedSource> copy = getRelatedSources();
		for (final RelatedSource related : copy) {
			final ManifestManager relatedMgr = related.getManager();
			if (relatedMgr != null) {
				total += relatedMgr.getManifestSize();
			}
		}
		return total;
	}

	/**
	 * GET CHILDREN FILE VERSIONS
	 */
	public SecureFileVersionSet getChildrenFileVersions(final BackupQueryData backupQueryData) throws IOException {
		// A null batch is passed to the manifest query unchanged.
		return getChildrenFileVersions(backupQueryData, null);
	}

	public SecureFileVersionSet getChildrenFileVersions(final BackupQueryData backupQueryData,
			final FileVersionSetBatch batch) throws IOException {
		log.trace("getChildrenFileVersions(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);
		// Every query method follows the same shape: find and initialize the manager, open the
		// manifest, query, and close it in finally. A missing manager or manifest sets
		// NOT_INITIALIZED and returns an empty result.
		final ManifestManager m = getManifestManager(backupQueryData.getSourceId());
		if (m != null) {
			final ClientManifest2 manifest = m.openManifest();
			if (manifest != null) {
				try {
					// Hosted restore authorized?
					if (FileId.ROOT_ID.equals(backupQueryData.getFileId())) {
						final boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(backupQueryData.getSourceId());
						if (!hostedPerm) {
							log.info(msg("HOSTED permission missing when viewing restore tree - " + backupQueryData));
							backupQueryData.setErrorCode(BackupQueryErrorCode.EXPIRED);
							return new SecureFileVersionSet();
						}
					}
					return manifest.getChildrenFileVersions(backupQueryData.getFileId(),
							backupQueryData.getTimestamp(),
							backupQueryData.isIncludeDeleted(),
							batch);
				} finally {
					m.closeManifest(manifest);
				}
			}
		}
		backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
		return new SecureFileVersionSet();
	}

	public VersionSet getAllVersions(final BackupQueryData backupQueryData) throws IOException {
		log.trace("getAllVersions(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);
		final ManifestManager m = getManifestManager(backupQueryData.getSourceId());
		if (m != null) {
			final ClientManifest2 manifest = m.openManifest();
			if (manifest != null) {
				try {
					return manifest.getVersionSet(backupQueryData.getFileId());
				} finally {
					m.closeManifest(manifest);
				}
			}
		}
		backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
		return new VersionSet();
	}

	public VersionSet getAllEarlierVersions(final BackupQueryData backupQueryData) throws IOException {
		log.trace("getAllEarlierVersions(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);
		final VersionSet vs = new VersionSet();
		// A timestamp of 0 means include all versions
		final long timestamp = backupQueryData.getTimestamp() == 0 ? Long.MAX_VALUE : backupQueryData.getTimestamp();
		// Inherits getAllVersions' error code; if the source is not initialized, the filter runs
		// over an empty set.
		final VersionSet tempSet = getAllVersions(backupQueryData);
		for (final Version v : tempSet.getVersions()) {
			if (v.getTimestamp() <= timestamp) {
				vs.add(v);
			}
		}
		return vs;
	}

	/**
	 * GET FILE CONTENTS
	 */
	public FileContents getFileContents(final BackupQueryData backupQueryData) throws IOException {
		return getFileContents(backupQueryData, null);
	}

	public FileContents getFileContents(final BackupQueryData backupQueryData,
			final FileContents.ProgressCallback callback) throws IOException {
		log.trace("getFileContents(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);
		final ManifestManager m = getManifestManager(backupQueryData.getSourceId());
		if (m != null) {
			final ClientManifest2 manifest = m.openManifest();
			if (manifest != null) {
				try {
					return manifest.getFileContents(backupQueryData.getFileId(),
							backupQueryData.getTimestamp(),
							backupQueryData.isIncludeDeleted(),
							callback);
				} finally {
					m.closeManifest(manifest);
				}
			}
		}
		backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
		// The empty result still carries the requested file id, so callers can tell which file
		// failed.
		return new FileContents(backupQueryData.getFileId());
	}

	/**
	 * GET CLOSEST FILE VERSIONS FOR ALL
	 */
	public SecureFileVersionSet getClosestFileVersionForAll(final BackupQueryData backupQueryData,
			final Collection<FileId> fileIds) throws IOException {
		log.trace("getClosestFileVersionsForAll(): idPair={}, backupQueryData={}, #fileIds={}",
				getIdPair(),
				backupQueryData,
				fileIds.size());
		final ManifestManager m = getManifestManager(backupQueryData.getSourceId());
		if (m != null) {
			final ClientManifest2 manifest = m.openManifest();
			if (manifest != null) {
				try {
					return manifest.getClosestFileVersion(fileIds,
							backupQueryData.getTimestamp(),
							backupQueryData.isIncludeDeleted());
				} finally {
					m.closeManifest(manifest);
				}
			}
		}
		backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
		return new SecureFileVersionSet();
	}

	/**
	 * GET LATEST FILE VERSION
	 */
	public SecureFileVersion getLatestFileVersion(final FileId fileId, final long sourceId) throws IOException {
		log.trace("getLatestFileVersion(): idPair={}, fileId={}, sourceId={}", getIdPair(), fileId, sourceId);
		// Passes 0 as the timestamp to getFileVersion.
		return getFileVersion(fileId, sourceId, 0);
	}

	/**
	 * GET FILE VERSION
	 */
	public SecureFileVersion getFileVersion(final FileId fileId, final long sourceId, final long timestamp) throws IOException {
		log.trace("getLatestFileVersion(): idPair={}, fileId={}, sourceId={}", getIdPair(), fileId, sourceId);
		// Unlike the query methods, this sets no error code and returns null when the manager or
		// manifest is unavailable.
		final ManifestManager m = getManifestManager(sourceId);
		if (m != null) {
			final ClientManifest2 manifest = m.openManifest();
			if (manifest != null) {
				try {
					return manifest.getClosestFileVersion(fileId, timestamp);
				} finally {
					m.closeManifest(manifest);
				}
			}
		}
		// Return null
		return null;
	}

	/**
	 * GET METADATA
	 * 
	 * @throws BlockChecksumFailedException
	 * @throws CryptoException
	 */
	public AMetadata getMetadata(final FileId fileId, final long sourceId, final BackupCiphers ciphers,
			final long timestamp) throws IOException, CryptoException, BlockChecksumFailedException {
		// Restores the metadata block of a file version and builds a metadata object from it. Null
		// is returned when the manager, the manifest, the version data or the block is missing, or
		// when the block was removed. A failure during restore or parsing is rethrown unchecked,
		// and the manifest and restore tool are still closed.
		AMetadata metadata = null;
		// Manifest manager
		final ManifestManager mm = getManifestManager(sourceId);
		if (mm != null) {
			final ClientManifest2 manifest = mm.openManifest();
			if (manifest != null) {
				try {
					// File history
					final FileHistory fileHistory = manifest.getFileManifest().getFileHistory(fileId);
					// Version data
					final VersionData versionData = fileHistory.getVersionData(timestamp);
					// Metadata
					if (versionData != null) {
						final long metadataBlockNum = versionData.getMetadataBlockNumber();
						// -1 marks a version that has no metadata block.
						if (metadataBlockNum != -1L) {
							final BackupData data = manifest.getBackupData(metadataBlockNum);
							// Has data?
							if (data != null && !data.isRemoved()) {
								final BlockRestoreTool blockRestoreTool = new BlockRestoreTool();
								final RestoreTool restoreTool = ClientRestoreToolFactory.createLegacyRestoreTool("RestoreMetadata"
										+ fileId, blockRestoreTool, ciphers, getBackupId());
								try {
									final ByteBuffer metadataBytes = restoreTool.restoreBackupData(LegacyRestorableBlock.wrap(data),
											null/* callback */,
											false/* logRestoreProblems */);
									metadata = MetadataServices.getInstance().buildMetadata(metadataBytes);
								} catch (Exception e) {
									throw new DebugRuntimeException("Unable to build metadata", e);
								} finally {
									// The block restore tool is closed whether or not the metadata
									// could be built.
									blockRestoreTool.close();
								}
							}
						}
					}
				} finally {
					mm.closeManifest(manifest);
				}
			}
		}
		return metadata;
	}

	/**
	 * SEARCH
	 */
	public SecureFileVersionSet searchFileVersions(final BackupQueryData backupQueryData, final String searchRegex,
			final boolean fileNameOnly, final BackupCiphers ciphers, final FileVersionSetBatch batch) throws IOException,
			CryptoException {
		log.trace("searchFileVersions(): idPair={}, searchRegex={}, backupQueryData={}",
				getIdPair(),
				searchRegex,
				backupQueryData);
		// Search opens this entity's own manifest directly, while the permission check below uses
		// the query's source id.
		final ClientManifest2 manifest = getManifestMgr().openManifest();
		if (manifest != null) {
			try {
				// Hosted restore while permission is revoked?
				final boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(backupQueryData.getSourceId());
				if (!hostedPerm) {
					log.info(msg("HOSTED permission missing when searching restore tree - "
							+ backupQueryData));
					backupQueryData.setErrorCode(BackupQueryErrorCode.EXPIRED);
					return new SecureFileVersionSet();
				}
				// A null batch is passed through to the manifest search.
				final SecureFileVersionSet set = manifest.searchForFileVersions(searchRegex,
						fileNameOnly,
						backupQueryData.getTimestamp(),
						backupQueryData.isIncludeDeleted(),
						ciphers,
						batch);
				return set;
			} finally {
				getManifestMgr().closeManifest(manifest);
			}
		}
		backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
		return new SecureFileVersionSet();
	}

	//
	// SEND RELATED PATHS
	//
	public void sendRelatedPaths(final long sourceId) {
		try {
			boolean sendEmpty = true;
			final ManifestManager mgr = getRelatedManifestManager(sourceId);
			if (mgr != null) {
				final ClientManifest2 manifest = mgr.openManifest();
				if (manifest != null) {
					try {
						final Stopwatch st = new Stopwatch();
						log.debug(msg("Sending related paths for sourceId=" + sourceId));
						final FileManifest fileManifest = manifest.getFileManifest();
						int count = 0;
						long batchLen = 0;
						Collection<BackupFilePathData> data = new ArrayList<BackupFilePathData>(2000);
						final IOIterator<FileManifest.FileManifestEntry> iter = fileManifest.fileManifestEntryIterator();
						while (iter.hasNext()) {
							// Check connection
							if (!isConnected()) {
								log.info(msg("sendRelatedPaths: disconnected!"));
								return;
							}
							final FileManifest.FileManifestEntry entry = iter.next();
							count++;
							final SecureBackupFile backupFile = entry.getSecureFileVersion().getBackupFile();
							// SKIP RESOURCE FILES
							if (!backupFile.isResourceFile()) {
								final FileId fileId = backupFile.getFileId();
								final byte[] encPathBytes = backupFile.getEncPathBytes();
								final byte[] encPathTypeStructure = backupFile.getEncPathTypeStructure();
								// Batch size counts the file id length plus both encrypted byte
								// arrays; entry overhead is not counted.
								batchLen += fileId.length() + encPathBytes.length + encPathTypeStructure.length;
								data.add(new BackupFilePathData(fileId, encPathBytes, encPathTypeStructure));
								// Example: with entries of about 200 bytes each, a batch is sent
								// at roughly the 2622nd entry, when the running total first
								// reaches 524288, and the total then restarts at 0.
								if (batchLen >= 524288L) {
									log.debug(msg("Sending batch of related paths"
											+ " - sourceId=" + sourceId + ", count=" + count + ", batchLen=" + batchLen));
									sendMessage(new RelatedPathsDataMessage(data, false, sourceId));
									data.clear();
									batchLen = 0;
								}
							}
						}
						// Use last sent as "done"
						sendMessage(new RelatedPathsDataMessage(data, true, sourceId));
						sendEmpty = false;
						log.debug(msg("DONE sending related paths"
								+ " - time(ms)="
								+ st.stop() + ", sourceId=" + sourceId + ", #fileIds=" + count));
					} finally {
						// Close manifest
						mgr.closeManifest(manifest);
					}
				}
			}
			// If we didn't send at least one batch, send an empty one
			if (sendEmpty) {
				sendMessage(new RelatedPathsDataMessage(new ArrayList(0), true, sourceId));
			}
		} catch (final Throwable e) {
			// Log and close with manifest check
			logAndCloseWithManifestCheck("Exception sending related paths! - e=" + e, e);
		}
	}

	/**
	 * Enqueue manifest migration work once.
	 */
	public synchronized void migrateManifest() {
		// Synchronized together with the flag check, so concurrent calls still enqueue one work
		// item.
		if (!this.migrationEnqueued) {
			// Enqueue...
			getBackupManager().enqueueBackupWork(new MigrateManifestWork(this));
			this.migrationEnqueued = true;
		}
	}

	/**
	 * Queued work whose only job is to run checkManifestInitialization on the outer server later,
	 * at priority 150.
	 */
	public class MigrateManifestWork extends ABackupWork {

		public MigrateManifestWork(final BackupEntity backupEntity) {
			super(backupEntity);
		}

		@Override
		public int getPriority() {
			return 150;
		}

		@Override
		public void performWork() {
			// Check if needs initialized
			BackupServer.this.checkManifestInitialization();
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(super.toString());
		// The capacity manager is printed only for non-hosted destinations, and related-source
		// keys only when trace logging is on.
		if (!super.getBackupManager().isHostedDestination()) {
			sb.append(", capacityManager=").append(this.capacityManager);
		}
		if (this.remoteRestoreQueue != null) {
			sb.append(", remoteRestoreQueue=").append(this.remoteRestoreQueue);
		}
		if (this.localRestoreQueue != null) {
			sb.append(", localRestoreQueue=").append(this.localRestoreQueue);
		}
		if (log.isTraceEnabled()) {
			synchronized (this.relatedSources) {
				sb.append(", ").append(this.relatedSources.keySet());
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * <p>
	 * Note, this is an inner class and *not* a BackupEntity.
	 * </p>
	 */
	public class PruneFileHistoriesWork extends ABackupWork {

		public PruneFileHistoriesWork(final BackupEntity backupEntity) {
			super(backupEntity);
		}

		@Override
		public int getPriority() {
			// Integer.MIN_VALUE gives this work the lowest possible priority value.
			return Integer.MIN_VALUE;
		}

		@Override
		public void performWork() {
			// Get our manager
			final ManifestManager mgr = BackupServer.this.getManifestMgr();
			// Open manifest
			final ClientManifest2 manifest = mgr.openManifest();
			if (manifest != null) {
				try {
					// DOUBLE CHECK REDUCE NOT IN PROGRESS SINCE OUR CALLER MAY NOT HAVE
					if (mgr.getProperties().isReducing()) {
						log.warn("ALREADY REDUCING! Skipping FMF Pruning! " + BackupServer.this);
						return;
					}
					//
					// SET REDUCE STATE JUST IN CASE WE TIMEOUT SO CLIENT LETS US FINISH
					//
					final ArchiveMaintenanceStats stats = new ArchiveMaintenanceStats(BackupServer.this.getSourceId(),
							BackupServer.this.getTargetId());
					stats.setRunning(true);
					stats.setReduceState(BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES);
					BackupServer.this.setArchiveMaintenanceStats(stats);
					//
					// COMPACT FILES
					//
					final FileManifest.CompactFileManifestNowRule rule = new FileManifest.CompactFileManifestNowRule();
					final FileManifest fmf = manifest.getFileManifest();
					final ThrottlerManager.ThrottlerInstance ti = BackupServer.this.getThrottlerInstance();
					// Only check does anything: it defers to this entity's throttler, which can
					// pause or abort compaction by throwing ControlException.
					final ProgressControl c = new ProgressControl() {

						public void increment() throws ControlException {
							// Not used
						}

						public void check() throws ControlException {
							ti.check();
						}

					};
					fmf.compact(rule, c);
					//
					// INDICATE MAINTENANCE COMPLETE
					//
					stats.setRunning(false);
					stats.setReduceState(BackupArchiveProperties.ReduceState.OFF);
					BackupServer.this.setArchiveMaintenanceStats(stats);
				} catch (final Throwable e) {
					final DebugException d = new DebugException("Exception Pruning FMF! " + e + ", " + BackupServer.this, e);
					log.warn(d.getMessage(), d);
				} finally {
					// Close manifest
					mgr.closeManifest(manifest);
					// Close files unless used
					mgr.closeFilesIfUnused();
				}
			} else {
				log.info("Failed to open the Manifest for Pruning FMF...skipping. " + BackupServer.this);
			}
		}
	}

	/**
	 * Pairs a related source identity with a lazily built manifest manager for that source on this
	 * target.
	 */
	public class RelatedSource {

		private final IBackupIdentity source;
		private ServerManifestManager manager;

		protected RelatedSource(final IBackupIdentity source) {
			this.source = source;
		}

		public IBackupIdentity getSource() {
			return this.source;
		}

		/**
		 * The manager is created on first use from the source's manifest path and the same manager
		 * class and file settings as this entity's own manager. If the path is empty, the field
		 * stays null and the next call tries again.
		 */
		public ServerManifestManager getManager() {
			// Create manager
			if (this.manager == null) {
				// Manifest path
				final String manifestPath = getBackupManager().buildManifestPath(this.source);
				if (LangUtils.hasValue(manifestPath)) {
					final Class<? extends ManifestManager> cl = getManifestMgr().getConfig().getManifestManagerClass();
					// Soft-delete of archive files
					final boolean softDeleteOfFiles = getBackupManager().getConfig().softDeleteOfFiles.getValue();
					// Block archive data file size
					final long blockArchiveDataFileSize = getBackupManager().getConfig().blockArchiveDataFileSize.getValue();
					final ManifestConfiguration config = new ManifestConfiguration(cl,
							manifestPath,
							this.source.getGuid(),
							getTargetId(),
							false,
							softDeleteOfFiles,
							blockArchiveDataFileSize);
					// The instance comes from ManifestManager.getInstance with this configuration
					// and is cast to the server-side type.
					this.manager = (ServerManifestManager) ManifestManager.getInstance(config);
				} else {
					log.warn(msg("Related source doesn't have a manifestPath! " + this));
				}
				log.debug(msg("Created related manager manager - " + this));
			}
			return this.manager;
		}

		/**
		 * Releases the manager only if one was created, and keeps the reference.
		 */
		public void closeManager() {
			if (this.manager != null) {
				if (log.isDebugEnabled()) {
					log.debug(msg("Closing related manifest manager - " + this));
				}
				this.manager.release();
			}
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("RS[");
			sb.append(this.source.getGuid());
			if (this.manager != null) {
				sb.append(", ").append(this.manager);
			}
			sb.append("]");
			return sb.toString();
		}

	}
}
