package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.handler.ClientRestoreToolFactory;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.BlockArchive;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.BlockValidator;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileManifest.CompactFileManifestNowRule;
import com.renrilin.backup.manifest.FileManifest.CorruptFileManifestException;
import com.renrilin.backup.manifest.FileManifest.FileManifestEntry;
import com.renrilin.backup.manifest.FileManifest.FileManifestEntryRemovedException;
import com.renrilin.backup.manifest.FileManifest.InvalidFileIdException;
import com.renrilin.backup.manifest.FileManifest.MissingParentException;
import com.renrilin.backup.manifest.IMultiBlockManifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance serves one run: the counters, the resume point and the remote transaction live in
 * fields. runJob or one of the apply*Tx methods drives it.
 */
public class ArchiveMaintenanceJob implements IBaseArchiveMaintenanceJob {

	/**
	 * Host callbacks the job relies on: the manifest manager, private keys, publishing of
	 * statistics, backup readiness and corruption reporting.
	 */
	public static interface IArchiveMaintenanceResource {

		public boolean isBackupTarget();

		public ManifestManager getManifestManager();

		/**
		 * Called only on the backup source by initRestoreTool. A null result means no restore tool
		 * is built and files are verified without restoring.
		 */
		public DataKey getPrivateKey(DataKeyInfo dki);

		public ArchiveMaintenanceStats getArchiveMaintenanceStats();

		/**
		 * Receives the shared stats object on every setStats call and, with throttling, from
		 * setStatsPeriodically.
		 */
		public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats);

		/**
		 * Called after execute when the backup target cleared its block manifest cache because
		 * verification removed blocks.
		 */
		public void validationNeeded();

		/**
		 * Called from finishedRun only when corruptionEmailSent was still false, so at most once
		 * between two reductionStarted resets.
		 */
		public void corruptionDetected(long timestamp, int numBadFiles, long numBadBlocks);

		public long getEstimatedFreeSpace();

		/**
		 * Not called anywhere in this class.
		 */
		public boolean setOutOfSpace(OutOfSpaceStats stats);

		public void addForRetry(SecureBackupFile backupFile) throws CryptoException;

		/**
		 * backupReady and backupNotReady are sent only on the backup source, driven by the
		 * maintenanceRequired property.
		 */
		public void backupReady();

		public void backupNotReady();
	}

	private static final Logger log = LoggerFactory.getLogger(ArchiveMaintenanceJob.class);

	/**
	 * 15 × 60 × 1000 = 900,000 ms. During step 1 the source commits a VersionReductionPoint at
	 * most this often; finishedFiles commits the final point.
	 */
	private static final long REDUCE_TX_INTERVAL = 15L * 60L * 1000L;

	/**
	 * Throttle for setStatsPeriodically. Local pushes come at least 1,000 ms apart, and a push is
	 * flagged for remote sending at least 4,990 ms after the last flagged one.
	 */
	private static final long STATS_SET_INTERVAL = 1000L;
	private static final long REMOTE_STATS_SET_INTERVAL = 4990L;

	/**
	 * Capacity of the path cache that init creates when setSecurePathCache gave none.
	 */
	public static final int PATH_CACHE_SIZE = 10000;
	private final IArchiveMaintenanceResource resource;

	/**
	 * Either reused from the resource, so that a resumed reduction keeps its step counters, or
	 * newly built by the constructor.
	 */
	private final ArchiveMaintenanceStats stats;
	/**
	 * These adapters feed per-step progress into stats and route interruption checks to control.
	 * They are handed to the block manifest, file manifest and block archive operations.
	 */
	private final VerifyBlocksProgressControl verifyBlocksControl = new VerifyBlocksProgressControl();
	private final Step2ProgressControl step2Control = new Step2ProgressControl();
	private final Step3ProgressControl step3Control = new Step3ProgressControl();
	private final Step4ProgressControl step4Control = new Step4ProgressControl();

	private final BlockValidator blockValidator = new BlockValidator();

	/**
	 * One buffer shared by every FileVerifier this job creates, so processing files one at a time
	 * is assumed.
	 */
	private final FileManifest.FMFEntryBuffer entryBuffer = new FileManifest.FMFEntryBuffer();
	private Date executeDate;

	/**
	 * Earliest time of the next throttled stats push. Its initial value of 0 lets the first call
	 * push at once.
	 */
	private long statsNextTime;
	private long statsNextRemoteTime;
	private final ManifestManager manifestManager;
	private final boolean isBackupTarget;
	private final Control control;
	/**
	 * Missing parent ids already reported, so isSelected commits only one MissingParent
	 * transaction per parent per job.
	 */
	private final Set<FileId> missingParentIds = new HashSet<FileId>();
	/**
	 * Loaded in init from the properties. Phase 3a of reduce compares the policy's last-modified
	 * time against it.
	 */
	private long lastMaintenanceTimestamp;

	/**
	 * Set by processFiles when the iterator ran past the last entry. finishedFiles uses it to
	 * clear the resume point, and finishedRun uses it as the completion flag when not reducing.
	 */
	private boolean completedFiles;

	/**
	 * Turned on by enableReduce and turned off again in init when the stored ReduceState is OFF.
	 */
	private boolean reduceEnabled;
	private boolean verifyBlocks = true;
	private boolean checksumBlocks = true;
	/**
	 * Scrap fraction handed to the block archive compaction rule in step 4. The default 0.10 is 10
	 * percent.
	 */
	private double scrapPercentAllowed = 0.10;

	private boolean verifySourceLength;

	private boolean verifyRestore;

	private DataKeyInfo dataKeyInfo;

	/**
	 * Built only on the backup source, and only when the private key checksum matches the stored
	 * one.
	 */
	private RestoreTool restoreTool;

	private VerifyBlocksProcedure verifyBlocksProcedure;

	/**
	 * Reset in init and after each commit of a reduction point. trackProgress measures
	 * REDUCE_TX_INTERVAL from it.
	 */
	private long lastReduceTxTimestamp;

	private RetentionPolicy retentionPolicy;

	// Set from a LimitVersionOverTimeRetentionPolicy in setExecuteDate()
	private long retentionPolicyLastMod;
	// Set from a LimitVersionOverTimeRetentionPolicy in setExecuteDate()
	private long retentionPolicyBeginningOfPrevYear;

	private SizedMap<FileId, String> securePathCache;
	private List<FileId> debuggingFileIds = new ArrayList<FileId>();
	private SecurePathSet[] pathSets;
	/**
	 * Marker that step 1 writes onto every block still in use and step 2 passes to
	 * removeReductionBlocks. init checks it with BlockRecord.isKeepState.
	 */
	private byte keepBlockState;
	/**
	 * Index of the first file manifest entry not yet covered by a committed point. Entries below
	 * it are skipped when iterating.
	 */
	private int startEntryNum;
	/**
	 * Set only from a replayed VersionReductionPoint. The target stops after this many entries; 0
	 * means no limit.
	 */
	private int numToProcess;
	private FileId lastFileId;
	/**
	 * File id recorded by the source at the end of the point. The target compares it with its own
	 * lastFileId when it stops.
	 */
	private FileId confirmLastFileId;

	/**
	 * Entries, removed ones included, processed since the last commit. It is added to
	 * startEntryNum when a point is committed or when a resume point is stored.
	 */
	private int numInPoint = 0;
	/**
	 * These three counters are loaded from the properties when resuming at a non-zero
	 * startEntryNum and written back in finishedFiles.
	 */
	private int numNotSelected;
	private int numDeleted;
	private int numWithVersionsRemoved;

	/**
	 * On the source these count bad files and blocks across resumed runs. The target throws
	 * ClearTxLogException instead of counting a failed file.
	 */
	private int numBadFiles = 0;
	private long numBlocksFailedVerify = 0;

	/**
	 * The last transaction applied through an apply*Tx method. Target-side steps check its type
	 * before acting.
	 */
	private IVersionReductionTransaction remoteTransaction;

	/**
	 * True only on the backup source. It is passed to each FileVerifier.
	 */
	private final boolean commitBadFiles;

	/**
	 * The manifest manager is taken from the resource, so the resource must already hold one.
	 */
	public ArchiveMaintenanceJob(IArchiveMaintenanceResource resource, Control control) {
		this.resource = resource;
		this.manifestManager = resource.getManifestManager();
		ArchiveMaintenanceStats stats = resource.getArchiveMaintenanceStats();
		BackupArchiveProperties props = manifestManager.getPropertiesWithoutInitializing();
		// A fresh stats object is made when the resource has none, or when the stored state is OFF
		// or QUEUED, meaning a new pass is beginning. If props is null, only the null-stats check
		// applies.
		if (stats == null || (props != null &&
					(props.getReduceState() == ReduceState.OFF || props.getReduceState() == ReduceState.QUEUED))) {
			log.info(msg("Creating new maint stats."));
			stats = new ArchiveMaintenanceStats(manifestManager.getSourceId(), manifestManager.getTargetId());
		}
		this.stats = stats;
		this.isBackupTarget = resource.isBackupTarget();
		this.control = control;
		// Bad files are committed on the source side only.
		this.commitBadFiles = !isBackupTarget;
		if (commitBadFiles) {
			log.info(msg("commitBadFiles is TRUE"));
		}
	}

	public ArchiveMaintenanceStats getStats() {
		return stats;
	}

	public void setChecksumBlocks(boolean checksumBlocks) {
		this.checksumBlocks = checksumBlocks;
	}

	public double getScrapPercentAllowed() {
		return scrapPercentAllowed;
	}

	public void setScrapPercentAllowed(double scrapPercentAllowed) {
		this.scrapPercentAllowed = scrapPercentAllowed;
	}

	public void setVerifyBlocks(boolean verifyBlocks) {
		this.verifyBlocks = verifyBlocks;
	}

	public void setVerifyRestore(boolean verifyRestore) {
		this.verifyRestore = verifyRestore;
	}

	public void setSecurePathCache(SizedMap<FileId, String> securePathCache) {
		this.securePathCache = securePathCache;
	}

	public void setDataKeyInfo(DataKeyInfo dataKeyInfo) {
		this.dataKeyInfo = dataKeyInfo;
		log.info(msg("dataKeyInfo=" + dataKeyInfo));
	}

	/////////////////////////////////////////////////////////////////////////////
	//                                                        Version Reduction
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Enable the ArchiveMaintenanceJob to reduce files.
	 *
	 * @param retentionPolicy May be null (if null file pruning will be disabled)
	 *
	 * @param pathSets_ May be null or empty (if null or empty then file pruning will be disabled)
	 */
	public final void enableReduce(RetentionPolicy retentionPolicy, Collection<SecurePathSet> pathSets_) {
		// Reduction stays enabled even when the policy or path sets are null. A null policy skips
		// phases 2 and 3 of reduce, and null path sets make isSelected treat every file as
		// selected.
		this.reduceEnabled = true;
		this.retentionPolicy = retentionPolicy;
		if (retentionPolicy == null) {
			log.warn(msgR("NULL retention policy...skipping file reduction! retentionPolicy=" + retentionPolicy));
		}

		if (pathSets_ == null) {
			log.warn(msgR("NULL secure path sets...skipping file reduction! pathSets=" + pathSets_));
			this.pathSets = null;
		} else {
			// isSetEmpty returns true when any single set has no paths, so one empty set switches
			// off selection-based pruning for all sets.
			SecurePathSet[] array = pathSets_.toArray(new SecurePathSet[pathSets_.size()]);
			if (isSetEmpty(array)) {
				log.warn(msgR("EMPTY secure path set...skipping file reduction! pathSets=" + pathSets_));
				this.pathSets = null;
			} else {
				this.pathSets = array;
			}
		}
	}

	/**
	 * Called at the start of execute with either the current time or the hour carried by a
	 * replayed transaction. This way the source and target evaluate an LVOT policy against the
	 * same date.
	 */
	private void setExecuteDate(Date date) {
		this.executeDate = date;

		// If the policy is the LVOT policy, apply the last mod based logic.
		if (retentionPolicy != null && (retentionPolicy instanceof LimitVersionOverTimeRetentionPolicy)) {
			LimitVersionOverTimeRetentionPolicy rp = (LimitVersionOverTimeRetentionPolicy) retentionPolicy;
			rp.initCalculater(date);
			retentionPolicyLastMod = rp.getLastModified();
			retentionPolicyBeginningOfPrevYear = rp.getBeginningOfPrevYear();
			log.info(msgR("setExecuteDate(): retentionPolicy=" + retentionPolicy));
		}
	}

	/**
	 * Whole hours since the epoch. For example, 7,200,000 ms / 3,600,000 = 2. Any part of an hour
	 * is dropped, so the target's execute date is the start of the source's hour.
	 */
	private int getExecuteTimestampInHours() {
		return (int) (executeDate.getTime() / (60L * 60L * 1000L));
	}

	/**
	 * Inverse of getExecuteTimestampInHours. The multiplication is done in long because the
	 * constant is long, so 2 becomes 7,200,000 ms without int overflow.
	 */
	private Date getExecuteDateFromTimestampInHours(int timestampInHours) {
		return new Date(timestampInHours * (60L * 60L * 1000L));
	}

	/**
	 * Must run after setExecuteDate, because reductionStarted may commit the execute hour. It
	 * reads the properties and turns on the features for this run.
	 */
	private void init(ClientManifest2 manifest, BackupArchiveProperties props) throws IOException {
		setStats(true);
		this.lastMaintenanceTimestamp = props.getLastMaintenanceTimestamp();

		if (reduceEnabled) {
			ReduceState reduceState = props.getReduceState();
			this.reduceEnabled = (reduceState != ReduceState.OFF);
			if (reduceEnabled) {
				log.info(msgR("init(): Reduce is enabled - reduceState=" + reduceState));

				// Only the source starts a queued pass here. The target reaches reductionStarted
				// through applyReductionStartedTx.
				if (reduceState == ReduceState.QUEUED && !isBackupTarget) {
					// Toggle the keep state for this reduction pass
					byte keepBlockState = props.getKeepBlockState();
					// Toggle traced from the code: stored 1 becomes 2, and stored 0 or 2 becomes
					// 1. Consecutive passes therefore alternate markers, so blocks marked in an
					// earlier pass do not count as kept in this one.
					if (keepBlockState != 0 && keepBlockState != 2) {
						keepBlockState = 2;
					} else {
						keepBlockState = 1;
					}
					log.info(msgR("init(): Toggled keepBlockState=" + keepBlockState));
					reductionStarted(manifest, props, keepBlockState);
				}

				// Re-read from the properties. This picks up the value reductionStarted just
				// stored, or the value of a pass already in progress when resuming.
				this.keepBlockState = props.getKeepBlockState();
				log.info(msgR("init(): keepBlockState=" + keepBlockState));

				if (!BlockRecord.isKeepState(keepBlockState)) {
					throw new DebugRuntimeException(msgR("INVALID keepBlockState=" + keepBlockState));
				}

				log.info(msgR("init(): pathSets=" + Arrays.toString(pathSets)));
				log.info(msgR("init(): retentionPolicy=" + retentionPolicy));
				if (securePathCache == null) {
					securePathCache = new SizedMap<FileId, String>(PATH_CACHE_SIZE);
				}
				// The first point commit of this run comes no sooner than 15 minutes after init.
				this.lastReduceTxTimestamp = System.currentTimeMillis();
			} else {
				log.warn(msgR("init(): Told to reduce but reduce state is OFF! reduceState=" + reduceState));
			}
		}

		if (!isBackupTarget) {
			this.verifySourceLength = props.isVerifySourceLength();
			if (verifySourceLength) {
				log.info(msg("init(): verifySourceLength is true."));
			}
		}

		if (isBackupTarget) {
			// On the target, the flag comes from the client properties, which
			// applyReductionStartedTx copies from the source's transaction. This overrides any
			// setVerifyBlocks call.
			this.verifyBlocks = ((BackupClientProperties) props).isVerifyBlocks();
		}
		log.info(msg("init(): verifyBlocks=" + verifyBlocks));

		if (verifyBlocks) {
			stats.setDeepMaintenance(true);
			float verifyBlocksLoadFactor = manifestManager.getConfig().getVerifyBlocksLoadFactor();
			log.info(msg("init(): verifyBlocksLoadFactor=" + verifyBlocksLoadFactor));
			// Created only when blocks are verified. It stays null otherwise, and
			// reduceAndVerifyBlocks then marks metadata blocks without checking them.
			this.verifyBlocksProcedure = new VerifyBlocksProcedure(isBackupTarget, manifest, control, verifyBlocksLoadFactor);
		}

		initRestoreTool(props);

		// Run duration adds up across resumed runs. reductionStarted resets it to 0 for a new
		// pass.
		long runDuration = props.getRunDuration();
		stats.setDuration(runDuration);
	}

	/**
	 * Any exception while building the ciphers is only logged and leaves restoreTool null.
	 * Maintenance then goes on without restore verification.
	 */
	private void initRestoreTool(BackupArchiveProperties props) {
		// Only the backup source creates a restore tool.
		if (!isBackupTarget) {
			DataKey privateKey = resource.getPrivateKey(dataKeyInfo);
			if (privateKey != null) {
				try {
					MD5Value privateKeyChecksumFromProps = ((BackupServerProperties) props).getDataKeyChecksum();
					// The key is used only when its checksum equals the one stored in the server
					// properties. A null stored checksum also rejects the key.
					if (privateKeyChecksumFromProps != null && privateKeyChecksumFromProps.equals(privateKey.getChecksum())) {
						log.info(msg("init(): Private key checksum matches. privateKeyChecksumFromProps=" + privateKeyChecksumFromProps));
						BackupCiphers ciphers = new BackupCiphers(privateKey);
						this.restoreTool = ClientRestoreToolFactory.createLegacyRestoreTool(msgShort("MAINT"), new BlockRestoreTool(), ciphers,
							manifestManager.getBackupId());
						this.blockValidator.setRestoreTool(restoreTool);
					} else {
						log.warn(msg("Private key checksum failed! Not using for verification. privateKeyChecksumFromProps=" + privateKeyChecksumFromProps + ", privateKey="
							+ privateKey));
					}
				} catch (Exception e) {
					DebugException d = new DebugException(msg("Exception creating ciphers! " + e), e);
					log.warn(d.getMessage(), d);
				}
			} else {
				log.info(msg("Private key not available."));
			}
		}
	}

	////////////////////////////////////////////////////////////
	//   START Remote commands
	////////////////////////////////////////////////////////////

	private void reductionStarted(ClientManifest2 manifest, BackupArchiveProperties props, byte keepBlockState) throws IOException {
		if (reduceEnabled && props.getReduceState() == ReduceState.QUEUED) {
			setStats(true);

			if (!isBackupTarget) {
				// The started transaction carries the keep marker, the verifyBlocks flag and the
				// execute hour, so the target can repeat the pass with the same inputs.
				IVersionReductionTransaction tx = new VersionReductionStarted(
					System.currentTimeMillis(),
					keepBlockState,
					verifyBlocks,
					getExecuteTimestampInHours());
				log.info(msgR("Committing VR STARTED " + tx));
				manifest.getTxLog().commitTransaction(tx);
			} else {
				// On the target, a pass may only start in response to a replayed
				// VersionReductionStarted.
				if (!(remoteTransaction instanceof VersionReductionStarted)) {
					throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionStarted - remoteTransaction=" + remoteTransaction));
				}
			}

			log.info(msgR("Setting to STEP_1, keepBlockState=" + keepBlockState + " & clearing resume point."));
			props.setReduceState(ReduceState.STEP_1_PRUNE_FILES);
			props.setKeepBlockState(keepBlockState);
			props.setStartEntryNum(0);
			props.setCorruptionEmailSent(false);
			props.setRunDuration(0);
			stats.setDuration(0);
			props.store();
			startEntryNum = 0;
		}
	}

	/**
	 * Target entry point for a replayed start. It forces QUEUED so that reductionStarted proceeds,
	 * and copies verifyBlocks for init to read later. It does not call execute. enableReduce must
	 * already have been called, or reductionStarted does nothing.
	 */
	public void applyReductionStartedTx(ClientManifest2 manifest, VersionReductionStarted started) throws IOException {
		log.info(msgR("Applying VR STARTED - " + started));
		remoteTransaction = started;

		BackupClientProperties props = manifestManager.getClientProperties();
		ReduceState reduceState = props.getReduceState();
		if (reduceState != ReduceState.OFF) {
			log.warn(msgR("VR STARTED: UNEXPECTED!!! - reduceState=" + reduceState));
		}

		byte keepBlockState = started.getKeepBlockState();
		boolean verifyBlocks = started.isVerifyBlocks();
		log.info(msgR("VR STARTED: Setting reduce state to QUEUED. keepBlockState=" + keepBlockState + ", verifyBlocks=" + verifyBlocks));
		props.setVerifyBlocks(verifyBlocks);
		props.setReduceState(ReduceState.QUEUED);
		props.store();

		reductionStarted(manifest, props, keepBlockState);
	}

	/**
	 * Target entry point for one replayed point. The target processes exactly the entries the
	 * source covered. For example, a point starting at 20,000 with 5,000 entries makes execute
	 * skip indexes 0 to 19,999 and stop after index 24,999.
	 */
	public void applyReductionPointTx(VersionReductionPoint point) throws IOException, ClearTxLogException {
		log.info(msgR("Applying VR POINT - " + point));
		remoteTransaction = point;

		startEntryNum = point.getStartingEntryNumber();
		numToProcess = point.getNumberOfEntries();
		confirmLastFileId = point.getFileId();

		BackupArchiveProperties props = manifestManager.getProperties();
		// When continuing at a non-zero start, the counters come from the properties so the totals
		// keep growing. Bad-file counters are not loaded here.
		if (startEntryNum > 0) {
			numNotSelected = props.getNumNotSelected();
			numDeleted = props.getNumDeleted();
			numWithVersionsRemoved = props.getNumWithVersionsRemoved();
			log.info(msg("CONTINUING"
				+ " - startEntryNum=" + startEntryNum
				+ ", numNotSelected=" + numNotSelected
				+ ", numDeleted=" + numDeleted
				+ ", numWithVersionsRemoved=" + numWithVersionsRemoved));
		}

		ReduceState reduceState = props.getReduceState();
		// State and keep marker are forced to match the point, so that processFiles runs step 1
		// and marks blocks with the source's marker.
		if (reduceState != ReduceState.STEP_1_PRUNE_FILES) {
			log.warn(msgR("VR POINT: UNEXPECTED!!! ReduceState is not STEP_1, setting to STEP_1 - reduceState=" + reduceState));
			props.setReduceState(ReduceState.STEP_1_PRUNE_FILES).store();
		}

		byte keepBlockState = props.getKeepBlockState();
		if (keepBlockState != point.getKeepBlockState()) {
			log.warn(msgR("VR POINT: UNEXPECTED!!! keepBlockState DOES NOT MATCH! keepBlockState=" + keepBlockState + ", poing=" + point));
			props.setKeepBlockState(point.getKeepBlockState()).store();
		}

		// Runs with the source's execute hour, so retention decisions on both sides use the same
		// date.
		Date date = getExecuteDateFromTimestampInHours(point.getExecuteTimestampInHours());
		execute(date);
	}

	/**
	 * Target entry point after the source finished step 1. It jumps straight to STEP_2 with the
	 * source's marker, and execute then runs steps 2 to 4 and, if needed, step 5.
	 */
	public void applyReductionCompletedTx(VersionReductionCompleted completed) throws IOException, ClearTxLogException {
		log.info(msgR("Applying VR COMPLETED - " + completed));
		remoteTransaction = completed;

		BackupArchiveProperties props = manifestManager.getProperties();
		props.setReduceState(ReduceState.STEP_2_PRUNE_BLOCKS);
		props.setKeepBlockState(completed.getKeepBlockState());
		props.store();

		Date date = getExecuteDateFromTimestampInHours(completed.getExecuteTimestampInHours());
		execute(date);
	}

	////////////////////////////////////////////////////////////
	//   END Remote commands
	////////////////////////////////////////////////////////////

	private boolean notReady(BackupArchiveProperties props) {
		if (!this.isBackupTarget) {
			BackupServerProperties sp = (BackupServerProperties) props;
			if (sp.isMaintenanceRequired()) {
				resource.backupNotReady();
				return true;
			}
		}
		return false;
	}

	/**
	 * Readiness is reported only once the maintenanceRequired property is false. An IOException
	 * while reading it is only logged.
	 */
	private void ready() {
		if (!this.isBackupTarget) {
			try {
				BackupServerProperties props = manifestManager.getServerProperties();
				if (!props.isMaintenanceRequired()) {
					resource.backupReady();
				}
			} catch (IOException e) {
				log.warn(msg("Exception sending backup ready while maintaining manifest! - " + e));
			}
		}
	}

	/**
	 * Opens the manifest, runs all steps in order and always closes the manifest. Interruptions
	 * and other failures are logged, and finishedRun still records duration and completion. A
	 * ClearTxLogException is rethrown instead, which skips finishedRun and ready.
	 */
	private boolean execute(Date executeDate) throws ClearTxLogException {
		boolean completed = false;
		Stopwatch st = new Stopwatch();
		boolean bmfCacheCleared = false;
		ManifestManager mgr = manifestManager; // localize

		ClientManifest2 manifest = mgr.openManifest();
		if (manifest != null) {
			try {
				try {
					setExecuteDate(executeDate);

					log.info(msg("START EXECUTING executeDate=" + executeDate));

					// The properties are fetched again for each step, because earlier steps store
					// state changes into them.
					notReady(mgr.getProperties());
					init(manifest, mgr.getProperties());
					bmfCacheCleared = verifyBlockManifest(manifest, mgr.getProperties());
					// Step 1, the reduce pass. Without reduction, this call returns at once and
					// the call after compactBlockArchive does a plain verify of all files.
					processFiles(manifest, mgr.getProperties(), true);
					removeReductionBlocks(manifest, mgr.getProperties());
					compactFiles(manifest, mgr.getProperties());
					compactBlockArchive(manifest, mgr.getProperties());
					// Step 5 re-verifies files when the state reached STEP_5_VERIFY_FILES. It is
					// also the only pass when reduction is off.
					processFiles(manifest, mgr.getProperties(), false);
				}

				catch (ControlException e) {
					log.info(msg("INTERRUPTED"));
				} catch (ClearTxLogException e) {
					throw e;
				} catch (Throwable e) {
					log.warn(msg("Exception maintaining manifest! - " + e), e);
				}

				long duration = st.stop();
				completed = finishedRun(manifest, duration);

				ready();
			} finally {
				manifestManager.closeManifest(manifest);
				manifestManager.closeFilesIfUnused();
			}
			String entityMsg = (isBackupTarget) ? ", bmfCacheCleared=" + bmfCacheCleared : "";
			log.info(msg("DONE EXECUTING"
				+ " - completed=" + completed
				+ ", time(ms)=" + st.getElapsed()
				+ entityMsg));
			// Blocks removed on the target may have been linked to file entries, so a separate
			// validation is requested.
			if (isBackupTarget && bmfCacheCleared) {
				// Since we may have removed blocks that were linked to FMF entries, make sure we re-validate
				resource.validationNeeded();
			}
		} else {
			log.info(msg("Failed to open the Manifest...skipping"));
		}
		return completed;
	}

	/**
	 * Entry point for a locally scheduled run. With a stored non-zero resume point, it reloads the
	 * counters so the totals carry over. Any exception is logged and reported as not completed.
	 */
	public boolean runJob() {
		log.info(msg("ENTER RUN JOB"));

		boolean completed = false;
		ManifestManager mgr = manifestManager; // localize

		try {

			BackupArchiveProperties props = mgr.getProperties();

			startEntryNum = props.getStartEntryNum();
			if (startEntryNum > 0) {
				numNotSelected = props.getNumNotSelected();
				numDeleted = props.getNumDeleted();
				numWithVersionsRemoved = props.getNumWithVersionsRemoved();
				numBadFiles = props.getNumBadFiles();
				numBlocksFailedVerify = props.getNumBlocksFailedVerify();
				log.info(msg("RESUMING"
					+ " - startEntryNum=" + startEntryNum
					+ ", numNotSelected=" + numNotSelected
					+ ", numDeleted=" + numDeleted
					+ ", numWithVersionsRemoved=" + numWithVersionsRemoved
					+ ", numBadFiles=" + numBadFiles
					+ ", numBlocksFailedVerify=" + numBlocksFailedVerify));
			}

			completed = execute(new Date());

		} catch (Throwable e) {
			DebugException d = new DebugException("Exception running Maint Job " + e, e);
			log.warn(d.getMessage(), d);
		}

		log.info(msg("EXIT RUN JOB - completed=" + completed));
		return completed;
	}

	/**
	 * Pushes stats with the state currently stored in the properties.
	 */
	private void setStats(boolean running) throws IOException {
		BackupArchiveProperties props = manifestManager.getProperties();
		ReduceState reduceState = props.getReduceState();
		setStats(running, reduceState);
	}

	/**
	 * reduceStateChanged is true only for this one push and cleared right after, so the resource
	 * sees each state change once.
	 */
	private void setStats(boolean running, ReduceState reduceState) {
		stats.setRunning(running);
		boolean stateChanged = stats.getReduceState() != reduceState;
		stats.setReduceStateChanged(stateChanged);
		stats.setReduceState(reduceState);
		setStats();
		stats.setReduceStateChanged(false);
	}

	/**
	 * Throttled push. Example: a first call at 100,000 ms passes both zero thresholds and pushes
	 * with the remote flag; the next push is due after 101,000 and the next remote one after
	 * 104,990. A call at 101,500 pushes without the remote flag.
	 */
	public void setStatsPeriodically() {
		long now = System.currentTimeMillis();
		if (now > statsNextTime) {
			boolean sendRemote = false;
			if (now > statsNextRemoteTime) {
				statsNextRemoteTime = now + REMOTE_STATS_SET_INTERVAL;
				sendRemote = true;
			}
			stats.setSendRemote(sendRemote);
			statsNextTime = now + STATS_SET_INTERVAL;
			resource.setArchiveMaintenanceStats(stats);
		}
	}

	/**
	 * Unthrottled push, always flagged for remote sending. Used at step starts and state changes.
	 */
	public void setStats() {
		stats.setSendRemote(true);
		resource.setArchiveMaintenanceStats(stats);
	}

	/**
	 * Verifies the block manifest only at the start of a pass (startEntryNum 0) and, when
	 * reducing, only in STEP_1. A resumed pass skips it. It returns true only when the target
	 * cleared its block manifest cache.
	 */
	private boolean verifyBlockManifest(ClientManifest2 manifest, BackupArchiveProperties props) throws IOException {
		boolean cleared = false;
		if (verifyBlocks) {
			boolean ok = true;
			if (reduceEnabled) {
				ok = (props.getReduceState() == ReduceState.STEP_1_PRUNE_FILES);
				setStats(true);
			}
			if (ok && startEntryNum == 0) {
				long numRecords = manifest.getBlockManifest().getNumRecords();
				// The required flag comes from the server properties on the source. On the target
				// it is always false.
				boolean required = (!isBackupTarget) ? ((BackupServerProperties) props).isMaintenanceRequired() : false;

				log.info(msg("Running BMF verify. numRecords=" + numRecords + ", required=" + required));
				ArchiveMaintenanceStats.StepStats verifyStats = stats.verify();
				stats.setVerifyingBlockManifest(true);
				verifyStats.start();
				verifyStats.setTotal(numRecords);
				setStats();
				long numBlocksRemoved = manifest.getBlockManifest().verify(required, verifyBlocksControl);
				// On the target, any removed block invalidates the cache. The cache is cleared and
				// the record number stored as 0, and execute then asks for validation.
				if (numBlocksRemoved > 0 && isBackupTarget) {
					log.warn(msg("Blocks were removed during BMF verify, clearing BMF cache!"));
					manifest.getBlockManifest().clear();
					((BackupClientProperties) props).setBmfRecordNumber(0).store();
					cleared = true;
				}
			}
		}
		return cleared;
	}

	/**
	 * The reduce flag selects step 1 (true) or step 5, or a plain verify (false). Each entry goes
	 * through processFile, and progress and counters are stored in finishedFiles. A corrupt file
	 * manifest triggers one retry: the next loop repairs it and restarts at 0. A second corruption
	 * after a repair ends the loop.
	 */
	private void processFiles(ClientManifest2 manifest, BackupArchiveProperties props, boolean reduce) throws Exception {
		boolean retryForRepair = false;
		boolean repaired = false;
		do {
			retryForRepair = false;
			// Each call runs only in its own state. Without reduction, only the non-reduce call
			// runs.
			if (reduceEnabled) {
				if (reduce) {
					if (props.getReduceState() != ReduceState.STEP_1_PRUNE_FILES) {
						return;
					}
				} else {
					if (props.getReduceState() != ReduceState.STEP_5_VERIFY_FILES) {
						return;
					}
				}
			} else if (reduce) {
				return;
			}

			Stopwatch st = new Stopwatch();
			completedFiles = false;

			int numProcessed = 0;
			try {

				FileManifest fmf = manifest.getFileManifest();

				boolean fmfRepairNeeded = props.isFmfRepairNeeded();
				if (fmfRepairNeeded) {
					repaired = true;
					repairFileManifest(manifest, props, "PROCESS FILES");
					// A repair changes entry positions, so the pass restarts from the first entry.
					props.setStartEntryNum(0);
					props.store();
					startEntryNum = 0;
				}

				// A new pass clears the stored counters. The fields are not touched here.
				if (startEntryNum == 0) {
					log.info(msg("Resetting the process files stats."));
					props.setNumNotSelected(0);
					props.setNumDeleted(0);
					props.setNumWithVersionsRemoved(0);
					props.store();
				}

				int numEntries = fmf.getNumEntries();
				ArchiveMaintenanceStats.StepStats stepStats = (reduce) ? stats.step1() : stats.step5();
				stepStats.start();
				stepStats.setTotal(numEntries);
				stepStats.setStart(startEntryNum);
				setStats(true);

				// Used only in the progress log. On the target, it is the number of entries in the
				// current point.
				int outOf = (numToProcess > 0) ? numToProcess : numEntries;

				log.info(msg("Start processing files. reduce=" + reduce + ", outOf=" + outOf + ", numEntries" + "=" + numEntries + ", startEntryNum=" + startEntryNum));

				// Counts every entry, removed ones too, so indexes match the positions recorded by
				// the source in its points.
				int entryIndex = -1;

				IOIterator<FileManifestEntry> iter = fmf.fileManifestEntryIterator(true);
				while (iter.hasNext()) {

					FileManifestEntry entry = iter.next();
					entryIndex++;

					// Throws ControlException to stop the run. The finally block still stores the
					// resume point.
					control.check();

					// Resuming walks the iterator from the start and skips entries, so resume cost
					// grows with startEntryNum.
					if (entryIndex < startEntryNum) {
						continue;
					} else if (entryIndex == startEntryNum && startEntryNum > 0) {
						log.info(msgShort("Found resume point at entryIndex=" + entryIndex));
					}

					boolean ok = true;
					if (!entry.isRemoved()) {
						ok = processFile(manifest, entry, reduce);
					} else {
						if (log.isTraceEnabled()) {
							log.trace(msgShort("FMF Entry is removed. " + entry));
						}
					}
					// A failed file makes the target throw ClearTxLogException, which leaves
					// execute without finishing the run. The source only counts the failure and
					// continues.
					if (!ok) {
						if (this.isBackupTarget) {
							String msg = msgShort("File verification FAILED!, clearing TX log to trigger cache replacement!");
							log.warn(msg);
							throw new ClearTxLogException(msg);
						} else {
							numBadFiles++;
						}
					}
					// Counted after the file is done, so an exception inside processFile leaves
					// that entry to be processed again on resume.
					numInPoint++;
					lastFileId = entry.getFileId();

					numProcessed++;
					if (numProcessed % 10000 == 0) {
						String details = (!isBackupTarget) ? ", numBadFiles=" + numBadFiles
							+ ((numBlocksFailedVerify > 0) ? ", numBlocksFailedVerify=" + numBlocksFailedVerify : "") : "";
						log.info(msg("IN-PROGRESS  " + numProcessed + "/" + outOf + ", entryIndex=" + entryIndex + details));
					}

					// False only on the target once the point's entry count is reached.
					boolean proceed = trackProgress(manifest, props, reduce, stepStats);
					if (!proceed) {
						break;
					}
				}
				// If we terminate because we run out of entries, make sure the FMF is still open
				fmf.checkOpen();

				// With nothing processed, completion depends only on the count, so it is
				// recomputed with calcNumEntries instead of the earlier getNumEntries value.
				if (numProcessed == 0) {
					numEntries = fmf.calcNumEntries();
				}

				// Example: with 50 entries, stopping at index 49 with no next entry gives 50 >=
				// 50, which is complete. For an empty manifest, entryIndex stays -1 and 0 >= 0
				// also holds. A target stopping mid-manifest still has entries, so it is not
				// complete.
				completedFiles = (!iter.hasNext() && entryIndex + 1 >= numEntries);

			} catch (CorruptFileManifestException e) {
				log.warn(msg("CorruptFileManifestException! Indicating FMF repair needed... " + e));
				props.setFmfRepairNeeded(true).store();
				retryForRepair = true;
			} finally {
				finishedFiles(manifest, props, reduce);
				log.info(msg("DONE processing files. completedFiles=" + completedFiles + ", time(ms)=" + st.stop() + ", numProcessed=" + numProcessed));
			}
		} while (retryForRepair && !repaired);

	}

	/**
	 * Returns false to end the loop. In the reduce pass it advances the step 1 counter, stops the
	 * target at the point's size, and commits a point on the source every REDUCE_TX_INTERVAL.
	 */
	private boolean trackProgress(ClientManifest2 manifest, BackupArchiveProperties props, boolean reduce, ArchiveMaintenanceStats.StepStats stepStats) throws ClearTxLogException, IOException {
		if (reduceEnabled && reduce) {
			stepStats.adjustNumCompleted(1);
			setStatsPeriodically();

			if (isBackupTarget) {
				// Stop at the numToProcess on a BT so we can confirm the lastFileId with the BS.
				if (numToProcess == numInPoint) {
					log.info(msgR("Reached number to process, breaking..." + "numToProcess=" + numToProcess));
					// A mismatch means the two sides walked different entries. The exception makes
					// the caller rebuild the target's cache.
					if (confirmLastFileId != null) {
						// Confirm lastFileId with BS
						boolean match = confirmLastFileId.equals(lastFileId);
						if (!match) {
							String msg = msgR("Last FileId match FAILED!, clearing TX log to trigger cache replacement!");
							log.warn(msg);
							throw new ClearTxLogException(msg);
						}
					}
					return false;
				}
			} else {
				long now = System.currentTimeMillis();
				boolean commit = now - lastReduceTxTimestamp > REDUCE_TX_INTERVAL;
				if (commit) {
					commitReductionPoint(manifest, props);
					lastReduceTxTimestamp = now;
				}
				// NOTE: The final point is committed in finishedFiles()
			}
		}
		return true;
	}

	/**
	 * The transaction log is cleared first, and on the source the manifest is flagged for
	 * replacement. The repair flag is cleared only after repair returns, so a failed repair leaves
	 * it set for the next run.
	 */
	private void repairFileManifest(ClientManifest2 manifest, BackupArchiveProperties props, String msg) throws IOException {
		log.info(msg("FMF repair is needed. Clearing Tx and resetting resume point. " + msg));
		manifest.getTxLog().clear();
		if (!isBackupTarget) {
			((BackupServerProperties) props).setReplaceManifest(true);
		}
		manifest.getFileManifest().repair(control);
		props.setFmfRepairNeeded(false).store();
	}

	/**
	 * Source commits a point covering numInPoint entries from startEntryNum, ending at lastFileId.
	 * The target only checks that it is applying a point. Both then advance the resume point: a
	 * start of 20,000 with 5,000 entries becomes 25,000. With zero entries, nothing is committed.
	 */
	private void commitReductionPoint(ClientManifest2 manifest, BackupArchiveProperties props) throws IOException {
		if (this.numInPoint > 0) {
			if (!isBackupTarget) {
				IVersionReductionTransaction tx = new VersionReductionPoint(
					System.currentTimeMillis(),
					lastFileId,
					startEntryNum,
					numInPoint,
					keepBlockState,
					getExecuteTimestampInHours());
				log.info(msgR("Committing VR POINT " + tx));
				manifest.getTxLog().commitTransaction(tx);
			} else {
				if (!(remoteTransaction instanceof VersionReductionPoint)) {
					throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionPoint - remoteTransaction=" + remoteTransaction));
				}
			}
			startEntryNum += numInPoint;
			numInPoint = 0;
			props.setStartEntryNum(startEntryNum).store();
		} else {
			log.debug(msgR("No entries to commit"));
		}
	}

	/**
	 * Runs in the finally block of processFiles, even after an interrupt. In the reduce pass it
	 * commits the final point. On completion it clears the resume point and, on the source only,
	 * moves the state to STEP_2 after a reduce pass or OFF after a verify pass.
	 */
	private void finishedFiles(ClientManifest2 manifest, BackupArchiveProperties props, boolean reduce) throws IOException {
		if (reduceEnabled && reduce) {
			commitReductionPoint(manifest, props);
		}
		if (completedFiles) {
			if (!isBackupTarget) {
				((BackupServerProperties) props).setVerifyRestore(false);
			}
			props.setVerifySourceLength(false);
			props.setStartEntryNum(0);
			startEntryNum = 0;
			if (reduceEnabled && !isBackupTarget) {
				if (reduce) {
					props.setReduceState(ReduceState.STEP_2_PRUNE_BLOCKS);
				} else {
					props.setReduceState(ReduceState.OFF);
				}
			}

			// The block verification procedure is reset after a complete pass.
			if (verifyBlocksProcedure != null) {
				verifyBlocksProcedure.reset();
			}
		} else {
			// After a reduce commit, numInPoint is 0. In a verify pass it has counted every entry
			// since the resume point, so the sum is the next index to read.
			props.setStartEntryNum(startEntryNum + numInPoint);
		}
		props.setNumNotSelected(numNotSelected);
		props.setNumDeleted(numDeleted);
		props.setNumWithVersionsRemoved(numWithVersionsRemoved);
		props.setNumBadFiles(numBadFiles);
		props.setNumBlocksFailedVerify(numBlocksFailedVerify);

		props.store();
	}

	/**
	 * Step 2. If a file manifest repair is pending, it falls back to STEP_1 so that processFiles
	 * repairs and redoes the marking. Otherwise it removes blocks according to the current keep
	 * marker, commits or checks the Completed transaction, and moves to STEP_3.
	 */
	private void removeReductionBlocks(ClientManifest2 manifest, BackupArchiveProperties props) throws IOException {
		if (reduceEnabled && props.getReduceState() == ReduceState.STEP_2_PRUNE_BLOCKS) {
			setStats(true);

			boolean fmfRepairNeeded = props.isFmfRepairNeeded();
			if (fmfRepairNeeded) {
				log.warn(msgR("FMF repair needed during STEP_2_PRUNE_BLOCKS.  Skip and revert back to STEP_1_PRUNE_FILES!"));
				props.setReduceState(ReduceState.STEP_1_PRUNE_FILES).store();
				return;
			}

			IMultiBlockManifest blockManifest = manifest.getBlockManifest();
			long numRecords = blockManifest.getNumRecords();
			ArchiveMaintenanceStats.StepStats step2 = stats.step2();
			step2.start();
			step2.setTotal(numRecords);
			setStats();
			// keepBlockState is the marker step 1 wrote onto every block used by a kept file or
			// its metadata.
			long numRemoved = blockManifest.removeReductionBlocks(keepBlockState, step2Control);

			long ts = System.currentTimeMillis();
			log.info(msgR("Marked blocks removed - numRemoved=" + numRemoved));
			if (!isBackupTarget) {
				IVersionReductionTransaction tx = new VersionReductionCompleted(
					ts,
					keepBlockState,
					getExecuteTimestampInHours());
				log.info(msgR("Committing VR COMPLETED " + tx));
				manifest.getTxLog().commitTransaction(tx);
			} else {
				if (!(remoteTransaction instanceof VersionReductionCompleted)) {
					throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionCompleted - remoteTransaction=" + remoteTransaction));
				}
			}

			props.setReduceState(ReduceState.STEP_3_COMPACT_FILES).store();
		}
	}

	/**
	 * Step 3 compacts the file manifest, repairing it and trying again after each corruption, then
	 * moves to STEP_4. On the source, it clears the running compact stats; step 4 treats stats
	 * whose block count and byte total are both zero as a fresh start.
	 */
	private void compactFiles(ClientManifest2 manifest, BackupArchiveProperties props) throws IOException {
		if (reduceEnabled && props.getReduceState() == ReduceState.STEP_3_COMPACT_FILES) {
			setStats(true);
			boolean compact = true;
			int attempt = 0;
			while (compact) {
				compact = false;
				attempt++;
				CompactFileManifestNowRule rule = new CompactFileManifestNowRule();
				log.info(msg("Compacting FMF... attempt=" + attempt + ", " + rule));
				FileManifest fmf = manifest.getFileManifest();
				int numEntries = fmf.getNumEntries();
				ArchiveMaintenanceStats.StepStats step3 = stats.step3();
				step3.start();
				step3.setTotal(numEntries);
				setStats();
				try {
					fmf.compact(rule, step3Control);
				} catch (CorruptFileManifestException e) {
					repairFileManifest(manifest, props, "COMPACT FILES");
					compact = true;
				}
			}
			props.setReduceState(ReduceState.STEP_4_COMPACT_BLOCKS);
			if (!isBackupTarget) {
				((BackupServerProperties) props).clearRunningCompactStats();
			}
			props.store();
			// Backup readiness is reported as soon as the file manifest is compacted, before the
			// block archive compaction.
			ready();
		}
	}

	/**
	 * Step 4. Only the source compacts the block archive, while both sides reset the block
	 * manifest. Failed checksums or a pending repair send the pass to STEP_5 for another file
	 * verify; otherwise it ends at OFF.
	 */
	private void compactBlockArchive(ClientManifest2 manifest, BackupArchiveProperties props) throws Exception {
		if (reduceEnabled && props.getReduceState() == ReduceState.STEP_4_COMPACT_BLOCKS) {
			setStats(true);
			long numBlocksFailedChecksum = 0;
			if (!isBackupTarget) {
				Stopwatch st = new Stopwatch();
				MultiBlockArchive blockArchive = manifest.getBlockArchive();
				BackupServerProperties sp = (BackupServerProperties) props;
				CompactStats compactStats = sp.getRunningCompactStats();
				boolean resume;
				// Zero blocks and zero bytes mean a fresh compaction, so the totals are captured
				// from the archive. Any other values are running stats saved by an interrupted
				// run, which are resumed.
				if (compactStats.getNumBlocks() == 0 && compactStats.getTotalBytes() == 0) {
					resume = false;
					compactStats.setNumBlocks(blockArchive.getNumRecords());
					compactStats.setTotalBytes(blockArchive.getBlockDataFileSize());
				} else {
					resume = true;
					compactStats.resetNumBlocksToCompact();
				}
				log.info(msgR("compactBlockArchive(). starting."
					+ "  resume=" + resume
					+ ", compactStats=" + compactStats));

				try {
					ArchiveMaintenanceStats.StepStats step4 = stats.step4();
					// The rule receives the allowed scrap fraction, 0.10 unless changed by the
					// setter.
					BlockArchive.CompactBlocksPercentScrapRule rule = new BlockArchive.CompactBlocksPercentScrapRule(scrapPercentAllowed);
					compactStats.setScrapPercentAllowed(scrapPercentAllowed);
					log.info(msgR("Compacting BA... " + rule));
					rule.setChecksumBlocks(checksumBlocks);
					long numRecords = blockArchive.getNumRecords();
					step4.start();
					step4.setTotal(numRecords);
					setStats();
					blockArchive.compact(rule, blockValidator, compactStats, step4Control);

					sp.setRunningCompactStats(compactStats).store();
					compactStats.setLastCompactTimestamp();
					stats.setCompactStats(compactStats);
					numBlocksFailedChecksum = compactStats.getNumBlocksFailedChecksum();
					log.info(msgR("DONE Compacting BA - time(ms)=" + st.stop()
						+ ", " + compactStats));
				} catch (ControlException e) {
					log.info(msgR("Compacting BA interrupted, storing running compactStats=" + compactStats));
					sp.setRunningCompactStats(compactStats).store();
					throw e;
				}
			}
			log.info(msgR("Resetting BMF"));
			manifest.getBlockManifest().reset();

			boolean fmfRepairNeeded = props.isFmfRepairNeeded();
			if (numBlocksFailedChecksum > 0 || fmfRepairNeeded) {
				// Blocks were removed due to failed checksums, trigger a new verify pass - go to STEP_5
				log.info(
					msgR("Blocks failed checksum during compact OR FMF repair needed, go to STEP_5 (verify files)!"
						+ " numBlocksFailedChecksum=" + numBlocksFailedChecksum
						+ ", fmfRepairNeeded=" + fmfRepairNeeded));
				props.setReduceState(ReduceState.STEP_5_VERIFY_FILES).store();
			} else {
				// All done, set reduce state back to OFF
				props.setReduceState(ReduceState.OFF).store();
			}
		}
	}

	/**
	 * Decides whether the run completed. When reducing, that means the state reached OFF;
	 * otherwise the file pass completed. On completion it reports corruption, records timestamps
	 * and clears the per-pass counters. Duration is always added up and stats are always pushed
	 * with running set to false. Failures here are only logged.
	 */
	private boolean finishedRun(ClientManifest2 manifest, long duration) {
		boolean completed = false;
		// Stays OFF when reduction is disabled, so the final stats push reports OFF.
		ReduceState reduceState = ReduceState.OFF;
		try {
			BackupArchiveProperties props = manifestManager.getProperties();
			if (reduceEnabled) {
				reduceState = props.getReduceState();
				completed = (reduceState == ReduceState.OFF);
			} else {
				completed = completedFiles;
			}

			if (completed) {
				if (!isBackupTarget) {
					BackupServerProperties sp = (BackupServerProperties) props;
					CompactStats compactStats = sp.getRunningCompactStats();

					int numBadFiles = props.getNumBadFiles();
					long numBlocksFailedVerify = props.getNumBlocksFailedVerify();
					long numBlocksFailedChecksum = (compactStats != null) ? compactStats.getNumBlocksFailedChecksum() : 0;
					// Example: 3 blocks that failed verification and 2 that failed checksum give
					// numBadBlocks = 5. The transaction and the resource call happen only if no
					// email was recorded for this pass.
					if (numBadFiles > 0 || numBlocksFailedVerify > 0 || numBlocksFailedChecksum > 0) {
						boolean corruptionEmailSent = props.isCorruptionEmailSent();
						if (!corruptionEmailSent) {
							props.setCorruptionEmailSent(true).store();
							long tz = System.currentTimeMillis();
							long numBadBlocks = numBlocksFailedVerify + numBlocksFailedChecksum;
							manifest.getTxLog().commitTransaction(new CorruptionDetected(tz, numBadFiles, numBadBlocks));
							resource.corruptionDetected(tz, numBadFiles, numBadBlocks);
						} else {
							log.info(msgR("Corruption detected email already sent. "));
						}
						DebugException e = new DebugException(msg("CORRUPTION DETECTED! "
							+ "numBadFiles=" + numBadFiles
							+ ", numBlocksFailedVerify=" + numBlocksFailedVerify
							+ ", numBlocksFailedChecksum=" + numBlocksFailedChecksum));
						log.warn(e.getMessage(), e);
					}

					// Completion on the source clears the maintenance flag and the saved compact
					// stats, which also lets ready() report the backup as ready.
					sp.setMaintenanceRequired(false);
					sp.clearRunningCompactStats().store();
				}

				long now = System.currentTimeMillis();
				log.info(msg("Completed - setting last maintenance ts to now=" + new Date(now)));
				props.setLastMaintenanceTimestamp(now);
				if (reduceEnabled) {
					stats.setReductionCompleted(true);
				}
				if (verifyBlocks) {
					props.setLastVerifyBlocksTimestamp(now);
					// On the target, a completed verify switches verification off until a later
					// VersionReductionStarted copies the flag in again.
					if (isBackupTarget) {
						((BackupClientProperties) props).setVerifyBlocks(false);
					}
				}
				props.setUserRequested(false);
				props.setNumBadFiles(0);
				props.setNumBlocksFailedVerify(0);

				stats.setMaintenanceProperty(props.getMaintenanceProps());
			}

			// Stored run duration grows only while reducing. Without reduction, the stats show the
			// stored value plus this run.
			long totalDuration = props.getRunDuration() + duration;
			if (reduceEnabled) {
				props.setRunDuration(totalDuration);
			}
			stats.setDuration(totalDuration);

			props.store();

			resource.getManifestManager().initStats();
		} catch (Throwable e) {
			DebugException d = new DebugException(msg("Exception finishing run! " + e), e);
			log.warn(d.getMessage(), d);
		}
		setStats(false, reduceState);

		return completed;
	}

	/**
	 * Returns false when the file's history or blocks were truncated as bad. Removed versions
	 * count as a bad file but still return true. Block checks in the non-reduce pass run only for
	 * selected files.
	 */
	private boolean processFile(ClientManifest2 manifest, FileManifestEntry entry, boolean reduce) throws Exception {
		FileVerifier fileVerifier = new FileVerifier(msgShort(""), isBackupTarget, resource, manifest, entry, entryBuffer,
			verifyBlocksProcedure, verifySourceLength, verifyRestore, restoreTool, commitBadFiles, control);

		FileVerifier.VerifyFileHistoryResult fhResult = fileVerifier.verifyFileHistory();
		if (fhResult.isTruncated()) {
			return false;
		}

		if (fhResult.isVersionsRemoved()) {
			numBadFiles++;
		}

		FileHistory fileHistory = fhResult.getFileHistory();

		// Selection is computed in both passes because isSelected may also truncate a resource
		// file that has lost its parent.
		boolean selected = isSelected(manifest, entry);
		if (reduceEnabled && reduce) {
			boolean ok = reduceAndVerifyBlocks(manifest, fileVerifier, entry, fileHistory, selected);

			if (!ok) {
				return false;
			}
		} else {
			if (selected) {
				FileVerifier.VerifyBlocksResult blocksResult = fileVerifier.verifyBlocks(fileHistory);
				numBlocksFailedVerify += blocksResult.getNumBadBlocks();
				if (blocksResult.isTruncated()) {
					return false;
				}

				if (blocksResult.isVersionsRemoved()) {
					numBadFiles++;
				}
			}
		}
		return true;
	}

	/**
	 * For a file that reduce kept, it verifies its blocks and marks each distinct data block and
	 * each metadata block with the keep marker. This way step 2 keeps them, and blocks of removed
	 * files that no kept file uses stay unmarked. An entry removed during this work is not a
	 * failure.
	 */
	private boolean reduceAndVerifyBlocks(ClientManifest2 manifest, FileVerifier fileVerifier, FileManifestEntry entry, FileHistory fileHistory, boolean selected) throws Exception {
		try {
			boolean removed = reduce(manifest, entry, fileHistory, selected);
			if (!removed) {
				FileVerifier.VerifyBlocksResult result = fileVerifier.verifyBlocks(fileHistory);
				numBlocksFailedVerify += result.getNumBadBlocks();
				if (result.isTruncated()) {
					return false;
				}

				if (result.isVersionsRemoved()) {
					numBadFiles++;
				}

				TLongHashSet blockNumbers = result.getDistinctBlocks();
				TLongHashSet metadataBlockNumbers = fileHistory.getMetadataBlockNumbers();

				if (verifyBlocksProcedure != null) {
					// Clears the results for the previous file before the metadata blocks are fed
					// through the procedure one by one.
					verifyBlocksProcedure.resetMyBlocks(false, -1);
					metadataBlockNumbers.forEach(verifyBlocksProcedure);
					// The Trove forEach callback cannot throw checked exceptions, so the procedure
					// saves its failure and it is rethrown here.
					Exception e = verifyBlocksProcedure.getException();
					if (e != null) {
						throw e;
					}
					// With verification on, only metadata blocks the procedure found good are
					// marked. Failing ones are left for step 2 to remove.
					TLongObjectHashMap<byte[]> myGoodBlocks = verifyBlocksProcedure.getMyGoodBlocks();
					blockNumbers.addAll(myGoodBlocks.keys());
				} else {
					blockNumbers.addAll(metadataBlockNumbers.toArray());
				}

				// Sort will help things along a bit
				if (blockNumbers.size() > 0) {
					long[] numbers = blockNumbers.toArray();
					Arrays.sort(numbers);
					long blockNumber;
					IMultiBlockManifest bmf = manifest.getBlockManifest();
					for (int i = 0; i < numbers.length; i++) {
						blockNumber = numbers[i];
						bmf.markAsKeep(blockNumber, keepBlockState);
					}
				}
			}
		} catch (FileManifestEntryRemovedException e) {
			log.warn(msgRShort("Bad FMF entry was removed while reducing, already truncated - " + entry));
		}
		return true;
	}

	/**
	 * Returns true when the whole file was removed, in which case its blocks are not marked.
	 * Versions may be removed while the file is kept, and that returns false. Each outcome bumps
	 * exactly one counter.
	 */
	private boolean reduce(ClientManifest2 manifest, FileManifestEntry entry, FileHistory fileHistory, boolean selected) throws Exception {
		SecureFileVersion sfv = entry.getSecureFileVersion();
		FileId fileId = sfv.getFileId();

		// PHASE 1: remove files that do not match selection criteria
		if (!selected) {
			if (log.isTraceEnabled()) {
				log.trace(msgRShort("Removing file that is no longer selected. fileId=" + fileId));
			}
			long timestamp = System.currentTimeMillis();
			manifest.removeBackupFile(fileId, timestamp, false);
			numNotSelected++;
			return true; // removed
		}

		// PHASE 2: remove files if they have been DELETED for longer than last deleted version preserved
		if (retentionPolicy != null && sfv.getVersion().isDeleted()) {
			// Runs only for a file whose current version is deleted. Files not yet past the policy
			// fall through to version pruning.
			boolean remove = retentionPolicy.shouldRemovedDeletedFile(sfv.getVersion());
			if (remove) {
				if (log.isTraceEnabled()) {
					log.trace(msgRShort("Removing file that has been deleted longer than policy. fileId=" + fileId));
				}
				long timestamp = System.currentTimeMillis();
				manifest.removeBackupFile(fileId, timestamp, false);
				numDeleted++;
				return true;
			}
		}

		if (retentionPolicy != null) {
			SecureBackupFile backupFile = sfv.getBackupFile();

			boolean applyPolicy = true;
			// PHASE 3a: if the policy was last modified before the last maintenance and the last
			// version of the file is from before the beginning of the previous year, skip the policy
			if (retentionPolicyLastMod > 0) {
				if (retentionPolicyLastMod < lastMaintenanceTimestamp) {
					VersionData last = fileHistory.getLastVersionData();
					if (last != null) {
						if (last.getTimestamp() < retentionPolicyBeginningOfPrevYear) {
							applyPolicy = false;
						}
					}
				}
			}
			// PHASE 3b: remove versions that have "expired" based upon the timestamp in their VersionData object
			if (applyPolicy) {
				// The policy picks from all versions of the history. An empty result leaves the
				// file and counters unchanged.
				Collection<VersionData> versionsToRemove = retentionPolicy.getVersionsToRemove(fileHistory.getAllVersionDatas());
				if (versionsToRemove.size() > 0) {
					// Versions were removed
					if (log.isTraceEnabled()) {
						log.trace(msgRShort("Removing versions that are beyond policy. fileId=" + fileId + ", #versionsToRemove=" + versionsToRemove.size()));
					}
					manifest.removeVersions(backupFile, fileHistory, versionsToRemove, false, false);
					numWithVersionsRemoved++;
				}
			}
		}
		return false; // not removed
	}

	/*
	 * Logs InvalidFileId and StackOverflow errors instead of throwing them and treats the file as selected
	 */
	private boolean isSelected(ClientManifest2 manifest, FileManifestEntry entry) throws IOException {
		SecurePathSet[] sets_ = pathSets; // Snapshot

		FileManifest fileManifest = manifest.getFileManifest();
		SecureBackupFile backupFile = entry.getSecureFileVersion().getBackupFile();
		try {
			String secureComparePath = fileManifest.getSecureComparePath(backupFile, securePathCache, debuggingFileIds);
			if (sets_ == null) {
				return true;
			}
			boolean selected = isSelected(sets_, secureComparePath, backupFile.isDirectory());
			if (!selected && log.isTraceEnabled()) {
				log.trace(msgRShort("Not selected. secureComparePath=" + secureComparePath + ", " + entry));
			}
			return selected;
		} catch (MissingParentException e) {
			FileId missingFileId = e.getFileId();
			// A resource file whose direct parent is the missing one is truncated and reported as
			// not selected.
			if (backupFile.isResourceFile() && missingFileId.equals(backupFile.getParentFileId())) {
				log.warn(msgShort("Truncating resource file that is missing a parent! " + backupFile));
				manifest.truncateBackupFile(backupFile.getFileId(), true);

				// Not selected, truncated
				return false;
			} else if (!missingParentIds.contains(missingFileId)) {
				// Commit a MissingParent tx once per missing parent
				FileId childFileId = e.getChildFileId();

				log.warn(msgShort("MISSING PARENT! Adding TX! missingFileId=" + missingFileId + ", childFileId=" + childFileId + ", " + entry));

				// The transaction names the child whose parent is missing, and the set records the
				// parent, so later children of the same parent add no transaction.
				manifest.getTxLog().commitTransaction(new MissingParent(System.currentTimeMillis(), childFileId));
				missingParentIds.add(missingFileId);
			} else {
				log.trace("Missing parent already addressed - missingFileId=" + missingFileId);
			}
		} catch (InvalidFileIdException e) {
			log.warn(msgRShort("InvalidFileIdException while checking " + backupFile + ", debuggingFileIds=" + debuggingFileIds + ", " + e));
		} catch (StackOverflowError e) {
			DebugException d = new DebugException(msgRShort("StackOverflowError while checking " + backupFile + ", debuggingFileIds=" + debuggingFileIds + ", " + e), e);
			log.warn(d.getMessage(), d);
		}
		return true;
	}

	/**
	 * A path counts as selected when any set selects it or one of its parents. An empty array
	 * selects nothing.
	 */
	private final static boolean isSelected(SecurePathSet[] sets_, String secureComparePath, boolean directory) {
		for (int i = 0; i < sets_.length; i++) {
			boolean selected = sets_[i].isSelectedOrParent(secureComparePath, directory);
			if (selected) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for null, for zero sets, or when any one set has no paths.
	 */
	private final static boolean isSetEmpty(SecurePathSet[] sets_) {
		if (sets_ == null || sets_.length == 0) {
			return true;
		}
		for (int i = 0; i < sets_.length; i++) {
			boolean empty = sets_[i].getAllPaths().isEmpty();
			if (empty) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the REDUCE prefix to the short form, which omits the job's state dump.
	 */
	private String msgRShort(String s) {
		return msgShort("REDUCE: " + s);
	}

	private String msgR(String s) {
		return msg("REDUCE: " + s);
	}

	/**
	 * Appends toString, so these log lines carry the full job state.
	 */
	private String msg(String s) {
		return msgShort(s) + "; " + this;
	}

	/**
	 * Prefix names the side: BT with the target id on the backup target, BS with the source id on
	 * the source.
	 */
	private String msgShort(String s) {
		String es = isBackupTarget ? "BT[" + manifestManager.getTargetId() : "BS[" + manifestManager.getSourceId();
		es += "]";
		return "MAINTJOB: " + es + ": " + s;
	}

	/////////////////////////////////////////////////////////////////////////////
	//                                                             Control Tasks
	/////////////////////////////////////////////////////////////////////////////

	public final static class ClearTxLogException extends Exception {
		private static final long serialVersionUID = 3544999506304425893L;

		public ClearTxLogException(String string) {
			super(string);
		}
	}

	/**
	 * Each progress control bumps its step's completed count, pushes stats with throttling, and
	 * passes interruption checks to the job's control.
	 */
	public class VerifyBlocksProgressControl implements IVerifyBlocksProgressControl {

		@Override
		public void increment() throws ControlException {
			stats.verify().adjustNumCompleted(1);
			setStatsPeriodically();
		}

		@Override
		public void check() throws ControlException {
			control.check();
		}
	}

	public class Step2ProgressControl implements IStep2ProgressControl {

		@Override
		public void increment() throws ControlException {
			stats.step2().adjustNumCompleted(1);
			setStatsPeriodically();
		}

		@Override
		public void check() throws ControlException {
			control.check();
		}
	}

	public class Step3ProgressControl implements IStep3ProgressControl {

		@Override
		public void increment() throws ControlException {
			stats.step3().adjustNumCompleted(1);
			setStatsPeriodically();
		}

		@Override
		public void check() throws ControlException {
			control.check();
		}
	}

	public class Step4ProgressControl implements IStep4ProgressControl {

		@Override
		public void increment() throws ControlException {
			stats.step4().adjustNumCompleted(1);
			setStatsPeriodically();
		}

		@Override
		public void check() throws ControlException {
			control.check();
		}

		/**
		 * Lets compaction report several blocks at once instead of one increment per block.
		 */
		@Override
		public void adjustNumCompleted(long num) {
			stats.step4().adjustNumCompleted(num);
			setStatsPeriodically();
		}
	}

	/**
	 * Reduction details are shown only when reducing. numBlocksFailedVerify is shown only when
	 * non-zero.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		buffer.append("ArchiveMaintenanceJob[");

		if (manifestManager != null) {
			buffer.append(manifestManager.getBackupId());
		}
		buffer.append(", startEntryNum = ").append(startEntryNum);
		buffer.append(", numInPoint = ").append(numInPoint);
		buffer.append(", verifyBlocks = ").append(verifyBlocks);
		if (restoreTool != null) {
			buffer.append(", hasRestoreTool = true");
		}
		buffer.append(", reduceEnabled = ").append(reduceEnabled);
		if (reduceEnabled) {
			buffer.append(", keepBlockState = ").append(keepBlockState);
			buffer.append(", numToProcess = ").append(numToProcess);
			buffer.append(", lastFileId = ").append(lastFileId);
			buffer.append(", confirmLastFileId = ").append(confirmLastFileId);
			buffer.append(", lastReduceTxTimestamp = ").append(lastReduceTxTimestamp);
			buffer.append(", checksumBlocks = ").append(checksumBlocks);
			if (remoteTransaction != null) {
				buffer.append(", remoteTransaction = ").append(remoteTransaction);
			}
		}
		buffer.append(", verifyRestore = ").append(verifyRestore);
		buffer.append(", verifySourceLength = ").append(verifySourceLength);
		buffer.append(", numBadFiles = ").append(numBadFiles);
		if (numBlocksFailedVerify > 0) {
			buffer.append(", numBlocksFailedVerify = ").append(numBlocksFailedVerify);
		}
		buffer.append(", numNotSelected = ").append(numNotSelected);
		buffer.append(", numDeleted = ").append(numDeleted);
		buffer.append(", numWithVersionsRemoved = ").append(numWithVersionsRemoved);
		buffer.append(", numMissingParentIds = ").append(missingParentIds.size());
		buffer.append(", ").append(stats);
		buffer.append("]");

		return buffer.toString();
	}
}
