/*
 * Keeps the in-memory backup sets in step with the configuration and drives the two ways they are
 * checked for changes: a background full-scan worker and a scheduled file queue fed by a file
 * watcher chosen per operating system. setUp must run before start; start launches ScanWorker,
 * whose delay step starts the file queue while conditions allow and stops everything once they no
 * longer hold. Every scan is gated by getScanOkCode (permission, pause, busy, battery, run
 * window), and a forced scan list bypasses all of these but permission. The inner
 * BackupSetResource is each BackupSet's callback into this manager for throttling, stop checks and
 * rescan requests, while volume changes and error reports come back in through rescan.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.watcher.ScheduledFileQueueManager;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.jna.SolarisUtils;
import com.renrilin.jna.fen.OpenSolarisFileWatcherDriver;
import com.renrilin.jna.inotify.JNAInotifyFileWatcherDriver;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.mac.spotlight.Spotlight;
import com.renrilin.os.mac.spotlight.SpotlightFileWatcherDriver;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.io.Win32FileWatcherDriver;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Level;

/**
 * Receives volume add and remove notices as a VolumeWatcher.IVolumeHandler; only changes after the
 * initial list lead to rescans.
 */
public final class BackupSetsManager implements VolumeWatcher.IVolumeHandler {

	private static final Logger log = LoggerFactory.getLogger(BackupSetsManager.class);
	/**
	 * Prefix put on every log message by msg and msgShort.
	 */
	static final String LOG_PREFIX = "BSM:: ";

	/**
	 * Used twice: as the longest time start waits for an earlier scan to finish, and as the
	 * minimum spacing between permission, pause, busy and battery checks inside
	 * BackupSetResource.check.
	 */
	private static final long OK_INTERVAL = 10000;
	/**
	 * Both the pause before a full scan that follows an error rescan and the ScanWorker's idle
	 * wait between passes when no wakeup is pending.
	 */
	private static final long ERROR_RESCAN_DELAY = 60000;
	/**
	 * Volume watcher delay applied while a full scan runs; scanStopped restores the watcher's
	 * normal delay.
	 */
	private static final long FAST_VOLUME_WATCHER_DELAY = 500;

	// constructor instance variables
	private final long created;
	/**
	 * Ensures backupManager.watcherUnavailable is reported at most once for this manager.
	 */
	private boolean indicatedWatcherUnavailable;
	private final BackupManager backupManager;
	private final BackupSetResource resource;
	private final ScanWorker scanWorker;
	// boolean determining whether the scannerWorker has been triggered to start and thread is running to advertise if the
	// scan should continue
	private boolean scannerRunning;

	// true while a full scan is in progress
	private boolean scanInProgress;
	private final ScheduledFileQueueManager scheduledFileQueueMgr;
	private boolean setUp;

	/**
	 * Non-null while a forced scan is pending; an empty set selects every backup set (see doIt).
	 * While non-null, getScanOkCode skips the pause, busy, battery and run-window checks.
	 * runFullScan clears it unless the scan was stopped, so a stopped forced scan is retried.
	 */
	private Set<Long> scanNowSetIds;

	/**
	 * Set when an error rescan has been queued; further error requests are dropped until
	 * waitIfErrorRescan in the next full scan clears it. Guarded by errorMonitor.
	 */
	private boolean errorRescan;
	/**
	 * Separate lock for the error-rescan flag and its one-minute wait, so that wait does not hold
	 * the manager's own monitor; stopScanner notifies it to cut the wait short.
	 */
	private final Object[] errorMonitor = new Object[0];
	/**
	 * Backup sets keyed by set id in configuration order; every access locks the map, and callers
	 * iterate the copies from getBackupSets so BackupSet calls run without the lock.
	 */
	private final LinkedHashMap<Long, BackupSet> backupSets = new LinkedHashMap<Long, BackupSet>();

	/**
	 * Rebuilt on each updateBackupSets; null when the configuration has no hidden set. It is
	 * passed to every BackupSet.scan.
	 */
	private PathSelectionRules legalHoldOverrideRules = null;

	/**
	 * Leaves every collaborator null and created at 0.
	 */
	public BackupSetsManager() {
		this.scheduledFileQueueMgr = null;
		this.scanWorker = null;
		this.resource = null;
		this.backupManager = null;
		this.created = 0;
	}

	/**
	 * The shared resource is built from the backup manager's throttler, its root paths and the
	 * platform metadata handler; the file queue takes its manual change-check interval from
	 * configuration.
	 */
	public BackupSetsManager(BackupManager backupManager) {
		this.created = System.currentTimeMillis();
		this.backupManager = backupManager;
		ThrottlerManager.ThrottlerInstance throttlerInstance = backupManager.getThrottler().getInstance();
		IMetadataHandler metadataHandler = MetadataServices.getInstance().getHandler();
		RootPaths roots = backupManager.getRoots();
		this.resource = new BackupSetResource(throttlerInstance, roots, metadataHandler);
		this.scanWorker = new ScanWorker();
		this.scheduledFileQueueMgr = new ScheduledFileQueueManager();
		long manualCheckInterval = getConfig().manualFileChangeCheckInterval.getValue();
		this.scheduledFileQueueMgr.setManualFileChangeCheckInterval(manualCheckInterval);
	}

	/**
	 * Marks the manager as set up so start can run. The watcher driver is initialised only when
	 * source backup is allowed. Sets are then loaded with setup true, which tags log lines and
	 * skips the forced rescan of newly added sets.
	 */
	public synchronized void setUp() {
		this.setUp = true;
		this.scheduledFileQueueMgr.setUp();
		// we can only init the file watcher if we can backup on the source
		if (backupManager.isSourceBackupAllowed()) {
			this.initFileWatcherDriver();
		}
		updateBackupSets(true);
	}

	/**
	 * Scanner and file queue are stopped before the sets are torn down, and the file queue itself
	 * is torn down last.
	 */
	public synchronized void tearDown() {
		stop();
		tearDownBackupSets();
		this.scheduledFileQueueMgr.tearDown();
		this.setUp = false;
	}

	void wakeupScanner() {
		this.scanWorker.wakeup();
	}

	/**
	 * The first call queues a top-priority RescanWork, which restarts the scanner through rescan;
	 * the scan it starts then waits a minute in waitIfErrorRescan. Calls made while the flag is
	 * set only log.
	 */
	public void errorRescan(Long backupSetId) {
		synchronized (errorMonitor) {
			if (!errorRescan) {
				errorRescan = true;
				backupManager.enqueueBackupWork(new RescanWork(backupSetId));
			} else {
				log.trace(msg("Error rescan already issued"));
			}
		}
	}

	private BackupConfig getConfig() {
		return backupManager.getConfig();
	}

	/**
	 * One ScanStats per backup set, in map order, taken from a snapshot of the sets.
	 */
	public Collection<ScanStats> getAllScanStats() {
		Collection<ScanStats> allStats = new ArrayList<ScanStats>();
		for (BackupSet set : getBackupSets()) {
			allStats.add(set.getScanStats());
		}
		return allStats;
	}

	public ScanStats getScanStats(Long setId) {
		BackupSet backupSet = getBackupSet(setId);
		return backupSet != null ? backupSet.getScanStats() : null;
	}

	public void updateScheduledFileQueueStats() {
		scheduledFileQueueMgr.updateStats();
	}

	/**
	 * Requires setUp. isOkToRun passes no set, so run windows are not checked here. Because
	 * stopScanner waits only 2 s, a scan may still be flagged in progress, so this waits up to
	 * OK_INTERVAL for it. scannerRunning is set before the worker starts because
	 * BackupSetResource.check stops any scan while that flag is false.
	 */
	public synchronized void start() {
		if (setUp) {
			if (!scannerRunning) {
				if (isOkToRun()) {
					waitUntilStopped(OK_INTERVAL);
					log.debug(msg("Starting BackupSetsManager scanner."));
					scannerRunning = true;
					scanWorker.start();
				}
			} else {
				if (log.isTraceEnabled()) {
					log.trace(msg("BackupSetsManager scanner is already running."));
				}
			}
		} else {
			log.info(msg("BackupSetsManager is not setup when trying to start."));
		}
	}

	/**
	 * Evaluated without a set, so only the manager-wide conditions count.
	 */
	private boolean isOkToRun() {
		return (getScanOkCode(null) == ScanOkCode.Ok);
	}

	/**
	 * Checks run in a fixed order: permission always comes first, then a pending forced scan
	 * returns Ok at once, then pause, busy and battery, and the run window only when a set is
	 * given. Example: on battery with scanNowSetIds = {3}, the result is Ok; with scanNowSetIds
	 * null, it is Battery.
	 */
	private ScanOkCode getScanOkCode(BackupSet set) {
		boolean allowed = backupManager.isSourceBackupAllowed();
		if (!allowed) {
			log.debug(msg("BackupSetsManager does not have permission to run."));
			return ScanOkCode.NoPermission;
		}
		if (scanNowSetIds != null) {
			return ScanOkCode.Ok;
		}
		boolean paused = backupManager.isSystemPaused();
		if (paused) {
			log.info(msg("BackupSetsManager is not enabled because system is paused."));
			return ScanOkCode.Paused;
		}
		boolean busy = backupManager.isSystemBusy();
		if (busy) {
			log.info(msg("BackupSetsManager is not enabled because system is busy."));
			return ScanOkCode.Busy;
		}
		boolean battery = backupManager.isBatteryBlocked();
		if (battery) {
			log.info(msg("BackupSetsManager is not enabled because system is on battery."));
			return ScanOkCode.Battery;
		}
		if (set != null) {
			boolean withinRunWindow = set.isWithinRunWindow();
			if (!withinRunWindow) {
				log.info(msg("BackupSet is not enabled because not within run window. " + set));
				return ScanOkCode.OutOfSchedule;
			}
		}
		return ScanOkCode.Ok;
	}

	/**
	 * Failures are logged, not thrown, so tearDown and checkPermissions carry on past them.
	 */
	public synchronized void stop() {
		try {
			scheduledFileQueueMgr.stop();
			stopScanner();
		} catch (Throwable e) {
			DebugException d = new DebugException(msg("Exception stopping BackupSetsManager! e=" + e), e);
			log.warn(d.getMessage(), d);
		}
	}

	/**
	 * Polls the manager monitor every 500 ms; wait releases the lock so other synchronized calls
	 * can run meanwhile. Interrupts are cleared and the loop continues. Gives up silently once
	 * timeToWait has passed, for example after about four or five rounds when it is 2000.
	 */
	private synchronized void waitUntilStopped(long timeToWait) {
		if (scanInProgress) {
			log.debug(msg("Waiting for current scan to completely stop before restarting."));
			long start = System.currentTimeMillis();
			while (scanInProgress) {
				try {
					this.wait(500);
				} catch (InterruptedException e) {
					Thread.interrupted();
				}
				long duration = System.currentTimeMillis() - start;
				if (duration > timeToWait) {
					log.warn(msg("Waited long enough for scan to stop - timeToWait=" + timeToWait + ", duration=" + duration));
					return;
				}
			}
			if (log.isTraceEnabled()) {
				log.trace(msg("Done waiting for scan to stop - time(ms)=" + (System.currentTimeMillis() - start)));
			}
		}
	}

	/**
	 * Clearing the flag first makes the running scan's next check throw ScanStopped. The
	 * error-rescan wait is woken so a scan held there can reach that check, and the method waits
	 * up to 2 s for the scan to finish.
	 */
	public synchronized void stopScanner() {
		if (this.scannerRunning) {
			log.debug(msg("Stopping BackupSetsManager scanner."));
			this.scannerRunning = false;
			scanWorker.stop();
			wakeupErrorRescan();
			waitUntilStopped(2000);
		}
	}

	/**
	 * Called from each ScanWorker idle step while running is allowed. Driver setup is retried on
	 * each pass, and a false result leaves the queue stopped so a later pass tries again.
	 */
	private void startScheduledFileQueue() {
		synchronized (this) {
			if (!scheduledFileQueueMgr.isRunning()) {
				if (backupManager.isSourceBackupAllowed()) {
					if (!initFileWatcherDriver()) {
						// if trying to initialize the file watcher driver returns false, we shouldn't try to start the file queue
						return;
					}
					log.debug(msg("Starting Scheduled file queue."));
					scheduledFileQueueMgr.start();
				} else {
					if (log.isTraceEnabled()) {
						log.trace(msg("Scheduled file queue does not have permission to run."));
					}
				}
			} else {
				if (log.isTraceEnabled()) {
					log.trace(msg("Scheduled file queue is already running."));
				}
			}
		}
	}

	/**
	 * Picks a driver for the current OS. Only the Linux and OpenSolaris drivers also become the
	 * backup-paths listener, with BackupPathsRules deciding which files are selected. If no driver
	 * is made (other OS, Spotlight still missing after three minutes, or an exception), the backup
	 * manager is told once and true is still returned, so the queue starts without a watcher. It
	 * returns false only on the Mac during the first three minutes.
	 */
	private boolean initFileWatcherDriver() {
		log.info(msgShort("Initializing scheduled file queue watcher driver."));
		if (!scheduledFileQueueMgr.isFileWatcherInitialized()) {
			// cleared here; set below by the drivers that also listen for backup path changes
			resource.setBackupPathsListener(null);
			IFileWatcherDriver driver = null;
			try {
				final Os os = SystemProperties.getOs();
				if (os.equals(Os.Windows)) {
					driver = new Win32FileWatcherDriver();
				} else if (os.equals(Os.Macintosh)) {
					// we check to see if spotlight is available before we
					// initialize the watcher
					boolean avail = Spotlight.getInstance().isSpotlightAvailable();
					if (avail) {
						driver = new SpotlightFileWatcherDriver();
						// Spotlight's polling interval comes from configuration.
						long checkInterval = getConfig().fileChangeCheckInterval.getValue();
						((SpotlightFileWatcherDriver) driver).setCheckInterval(checkInterval);
					} else if (System.currentTimeMillis() - created < (3 * 60 * 1000)) {
						// Don't init the watcher if spotlight isn't available.
						// For the first few minutes, this may happen and is ok
						log.debug(msg("Spotlight is not available but we haven't waited 3 minutes.  Giving it more time."));
						// Within 180000 ms of construction; the caller leaves the file queue
						// stopped and retries on its next pass.
						return false;
					}
				} else if (os.equals(Os.Linux)) {
					driver = new JNAInotifyFileWatcherDriver(new BackupPathsRules());
					resource.setBackupPathsListener((IBackupPathsListener)driver);
				} else if (os.equals(Os.Solaris)) {
					OsVersion osVersion = SolarisUtils.getOSVersion(os);
					if (osVersion.equals(OsVersion.OpenSolaris)) {
						driver = new OpenSolarisFileWatcherDriver(new BackupPathsRules());
						resource.setBackupPathsListener((IBackupPathsListener)driver);
					}
				}
			} catch (Exception e) {
				String msg = msg("Exception initializing WatcherDriver - e=" + e);
				log.warn(msg, new DebugException(msg, e));
			}
			if (driver != null) {
				// Only the Mac watcher is initialised with a delayed check.
				final boolean delayCheck = SystemProperties.isOs(Os.Macintosh);
				scheduledFileQueueMgr.initFileWatcher(driver, delayCheck);
			} else if (!indicatedWatcherUnavailable) {
				indicatedWatcherUnavailable = true;
				backupManager.watcherUnavailable();
			}
		}
		return true;
	}

	public boolean isRunning() {
		return (isScannerRunning() || isWatcherRunning());
	}

	private boolean isScannerRunning() {
		return scannerRunning;
	}

	public boolean isScanInProgress() {
		return scanInProgress;
	}

	/**
	 * Also counts checks running in the scheduled file queue, unlike isScanInProgress.
	 */
	public boolean isUpdateInProgress() {
		return scanInProgress || scheduledFileQueueMgr.isFileCheckInProgress();
	}

	private boolean isWatcherRunning() {
		return scheduledFileQueueMgr.isRunning();
	}

	private BackupSet getBackupSet(Long id) {
		synchronized (backupSets) {
			return backupSets.get(id);
		}
	}

	public final void updateBackupSets() {
		updateBackupSets(false);
	}

	/**
	 * Reconciles under the map lock: config ids not in the map get a new BackupSet, map entries
	 * missing from config are removed, and the legal-hold rules are rebuilt. Queue add and remove,
	 * updateTargets and delete run after the lock is released. Example: map {1,2}, config {2,3}: 3
	 * is added, 2 updated, 1 deleted, then rescan(false, true, 3) when not in setup.
	 */
	private final void updateBackupSets(boolean setup) {
		ArrayList<Long> addedIds = new ArrayList<Long>();
		ArrayList<BackupSet> addedSets = new ArrayList<BackupSet>();
		ArrayList<BackupSet> existingSets = new ArrayList<BackupSet>();
		ArrayList<BackupSet> removedSets = new ArrayList<BackupSet>();
		boolean foundHiddenBackupSet = false;
		synchronized (backupSets) {
			BackupSetsConfigMap configSets = getConfig().backupSets;
			List<OsPatternList> legalHoldExclusions = Lists.newArrayList();

			// find new and existing backup sets
			for (BackupSetConfig setConfig : configSets.values()) {
				// load exclusions from any "hidden" backup sets for use in Legal
				// Hold overrides of system exclusions
				if (!setConfig.isVisible()) {
					foundHiddenBackupSet = true;
					// Collects the user excludes of each hidden set.
					legalHoldExclusions.add(setConfig.backupPaths.userExcludes.getValue());
				}

				BackupSet backupSet = backupSets.get(setConfig.getId());
				if (backupSet == null) {
					addedIds.add(setConfig.getId());
					BackupConfig bc = backupManager.getConfig();
					backupSet = new BackupSet(resource, setConfig, bc.systemExcludes, bc.hostSystemExcludes, bc.manualFileWatchPatterns);
					backupSets.put(setConfig.getId(), backupSet);
					addedSets.add(backupSet);
				} else {
					existingSets.add(backupSet);
				}
			}
			// find removed backup sets
			for (Iterator<BackupSet> iterator = backupSets.values().iterator(); iterator.hasNext();) {
				BackupSet existingSet = iterator.next();
				if (configSets.get(existingSet.getId()) == null) {
					iterator.remove();
					removedSets.add(existingSet);
				}
			}

			// Legal-hold rules have no includes, exclude only the intersection of the hidden sets'
			// excludes, and keep the system and host excludes.
			if (foundHiddenBackupSet) {
				// Store Legal Hold excludes for use by the full scan and
				// filewatcher filters. We need the intersection of all sets in
				// the list so that an item from any user exclusion set will not
				// be rejected. Everything else should proceed as normal.
				legalHoldOverrideRules = new PathSelectionRules(null,
																getIntersectionOfLegalHoldExcludes(legalHoldExclusions),
																backupManager.getConfig().systemExcludes.getValue(),
																backupManager.getConfig().hostSystemExcludes.getValue());
			} else {
				legalHoldOverrideRules = null;
			}
			log.debug("Legal Hold override exclusion rules {}", legalHoldOverrideRules);
		}
		// do this unsynchronized
		for (BackupSet backupSet : addedSets) {
			log.info((setup?"[setup] ":"") + "Adding new backup set. " + backupSet);
			scheduledFileQueueMgr.addQueue(backupSet);
		}
		for (BackupSet backupSet : existingSets) {
			backupSet.updateTargets(setup);
		}
		for (BackupSet backupSet : removedSets) {
			log.info((setup?"[setup] ":"") + "Cleaning up removed backup set. " + backupSet);
			scheduledFileQueueMgr.removeQueue(backupSet);
			backupSet.delete();
			backupManager.handleBackupSetRemoved(backupSet.getId());
		}
		// Runs after every reconcile, including in setup, and also wakes the scanner.
		resource.updateWatchPaths();
		if (!setup && !addedIds.isEmpty()) {
			rescan(false, true, addedIds.toArray(new Long[addedIds.size()]));
		}
	}

	/**
	 * Returns null for an empty list and the sole element for a one-element list; otherwise it
	 * folds OsPatternList.intersect left to right.
	 */
	public OsPatternList getIntersectionOfLegalHoldExcludes(List<OsPatternList> legalHoldExclusions) {
		if (!LangUtils.hasElements(legalHoldExclusions)) {
			return null;
		}
		OsPatternList intersection = legalHoldExclusions.get(0);
		for (int i = 1; i < legalHoldExclusions.size(); i++) {
			intersection = OsPatternList.intersect(intersection, legalHoldExclusions.get(i));
		}
		return intersection;
	}

	/**
	 * Returns a copy so callers iterate without holding the map lock.
	 */
	private final ArrayList<BackupSet> getBackupSets() {
		synchronized (backupSets) {
			return new ArrayList<BackupSet>(backupSets.values());
		}
	}

	/**
	 * Sets are torn down after the lock is released, from the copy taken under it.
	 */
	private final void tearDownBackupSets() {
		ArrayList<BackupSet> copy;
		synchronized (backupSets) {
			copy = getBackupSets();
			backupSets.clear();
		}
		for (BackupSet set : copy) {
			set.tearDown();
		}
	}

	public void backupPathsChanged() {
		for (BackupSet set : getBackupSets()) {
			set.backupPathsChanged();
		}
	}

	/**
	 * Not forced, so pause, busy, battery and run windows still apply, and each set decides
	 * through shouldScan(false).
	 */
	public void rescan(Long... backupSetIds) {
		rescan(false, false, backupSetIds);
	}

	/**
	 * Stops any running scan (waiting up to 2 s) and pauses 100 ms. With scanNow it records the
	 * chosen ids as forced, so isOkToRun ignores pause, busy and battery. Each chosen set's last
	 * scan is cleared; an empty id set selects every set. Delete checking is set and the scanner
	 * started only if running is allowed. Otherwise the forced ids and cleared scans stay in place
	 * for a later start.
	 */
	public synchronized void rescan(boolean checkForDeletes, boolean scanNow, Long... backupSetIds) {
		log.debug(msg("rescan() - checkForDeletes=" + checkForDeletes + ", scanNow=" + scanNow + ", backupSetIds=" + Arrays.toString(backupSetIds)));
		stopScanner();
		ThreadUtils.delay(100);
		Set<Long> ids = ArrayUtils.asNullSafeSet(backupSetIds);
		scanNowSetIds = scanNow ? ids : null;
		clearLastScan(ids);
		if (isOkToRun()) {
			if (checkForDeletes) {
				setCheckForDeletes(true, ids);
			}
			start();
		}
	}

	public void resetScanStats() {
		resetScanStats(new HashSet<Long>());
	}

	/**
	 * The empty set passed by the public overload selects every set.
	 */
	private void resetScanStats(Set<Long> ids) {
		for (BackupSet set : getBackupSets()) {
			if (doIt(ids, set)) {
				set.resetScanStats();
			}
		}
	}

	private void clearLastScan(Set<Long> ids) {
		for (BackupSet set : getBackupSets()) {
			if (doIt(ids, set)) {
				set.clearLastScan();
			}
		}
	}

	private void setCheckForDeletes(boolean checkForDeletes, Set<Long> ids) {
		for (BackupSet set : getBackupSets()) {
			if (doIt(ids, set)) {
				set.setCheckForDeletes(checkForDeletes);
			}
		}
	}

	/**
	 * An empty id set selects every set. Example: ids {} gives true; ids {5} with set 7 gives
	 * false.
	 */
	private static boolean doIt(Set<Long> ids, BackupSet set) {
		return (ids.isEmpty() ? true : ids.contains(set.getId()));
	}

	/**
	 * The retry delay depends on whether the destination is hosted; a ResourceFile is replaced by
	 * its actual file; an unknown set id is ignored.
	 */
	public void addRetry(Long setId, File sourceFile, boolean hostedDestination) {
		long fileRetryDelay = backupManager.getFileRetryDelay(setId, hostedDestination);
		if (sourceFile instanceof ResourceFile) {
			sourceFile = ((ResourceFile) sourceFile).getActualFile();
		}
		BackupSet backupSet = getBackupSet(setId);
		if (backupSet != null) {
			this.scheduledFileQueueMgr.addRetry(backupSet, sourceFile, fileRetryDelay);
		}
	}

	/**
	 * An unknown set id counts as not excluded.
	 */
	public boolean isExcludedForHost(Long setId, Path path) {
		BackupSet backupSet = getBackupSet(setId);
		if (backupSet != null) {
			return backupSet.isExcludedForHost(path);
		}
		return false;
	}

	public void flushScheduledFiles(long waitTime) {
		this.scheduledFileQueueMgr.flushScheduledFiles(waitTime);
	}

	public void flushScheduledFiles(Long backupSetId, long waitTime) {
		BackupSet set = getBackupSet(backupSetId);
		if (set != null) {
			this.scheduledFileQueueMgr.flushScheduledFiles(set, waitTime);
		}
	}

	/**
	 * First waits out a pending error rescan, then runs a manager-level check, which throws
	 * ControlException if scanning must stop, and scans the sets in TreeSet order. A
	 * ControlException counts as stopped and keeps the forced ids for a retry. Any other throwable
	 * is logged and counts as completed. The finally block always clears scanInProgress through
	 * scanStopped.
	 */
	private void runFullScan(Collection<BackupSet> sets) {
		log.info(msg("Running full scan. throttler=" + resource.throttlerInstance.getInfo()));
		Stopwatch sw = new Stopwatch();
		boolean stopped = false;
		try {
			waitIfErrorRescan();
			resource.check(null, true);
			scanStarted();
			for (BackupSet backupSet : sets) {
				backupSet.scan(legalHoldOverrideRules);
			}
		} catch (ControlException e) {
			stopped = true;
			log.debug(msg("Scanner is not running...stopped file system check."));
		} catch (Throwable e) {
			DebugException d = new DebugException(msg("Unexpected Exception while scanning.  Setting last completed date! " + e), e);
			log.warn(d.getMessage(), d);
		} finally {
			long scanDuration = sw.stop();
			if (!stopped) {
				scanNowSetIds = null;
			}
			scanStopped(!stopped);
			log.info(msg("Done scanning files. time(ms)=" + scanDuration + ", stopped=" + stopped));
		}
		SystemProperties.gc("End of scan", Level.INFO);
	}

	/**
	 * Waits up to a minute on errorMonitor; stopScanner's notify cuts it short. The flag is
	 * cleared in finally either way, so later error reports can queue again.
	 */
	private void waitIfErrorRescan() {
		synchronized (errorMonitor) {
			if (errorRescan) {
				try {
					log.warn(msg("Error rescan! Delaying 1 minute."));
					errorMonitor.wait(ERROR_RESCAN_DELAY);
				} catch (InterruptedException e) {
					Thread.interrupted();
				} finally {
					errorRescan = false;
				}
			}
		}
	}

	private void wakeupErrorRescan() {
		synchronized (errorMonitor) {
			errorMonitor.notifyAll();
		}
	}

	/**
	 * Wakes the backup selector and speeds up the volume watcher for the length of the scan.
	 */
	private void scanStarted() throws IOException {
		this.scanInProgress = true;
		backupManager.wakeupSelector(WakeupCode.ScanStarted);
		backupManager.getVolumeWatcher().setDelay(FAST_VOLUME_WATCHER_DELAY);
	}

	/**
	 * The finally block clears scanInProgress and wakes the selector even if the volume watcher
	 * reset throws. Waiters notified just before may still see the flag set, and they pick up the
	 * change on their next 500 ms poll.
	 */
	private void scanStopped(boolean completed) {
		try {
			backupManager.getVolumeWatcher().resetDelay();
			wakeupScanWorkerWaiters();
		} finally {
			this.scanInProgress = false;
			backupManager.wakeupSelector(WakeupCode.ScanStopped);
		}
	}

	/**
	 * Starts or stops everything to match the current source-backup permission; start still
	 * applies its own checks.
	 */
	public synchronized void checkPermissions() {
		boolean allowed = backupManager.isSourceBackupAllowed();
		log.debug(msgShort("BackupSetsManager.checkPermissions(): allowed=" + allowed));
		if (allowed) {
			start();
		} else {
			stop();
		}
	}

	/**
	 * Thrown by check to abort a scan; runFullScan treats any ControlException as stopped.
	 */
	class ScanStopped extends ControlException {

		private static final long serialVersionUID = 2300665845222605206L;

		public ScanStopped() {
		}
	}

	/**
	 * Thrown when only the set's run window has ended; as a subclass of ScanStopped, it is caught
	 * wherever ScanStopped is.
	 */
	class BackupSetScanStopped extends ScanStopped {

		private static final long serialVersionUID = 5925433679479800106L;

		public BackupSetScanStopped() {
		}
	}

	/**
	 * The callback handed to every BackupSet; it routes throttling, stop checks, rescans and
	 * events to this manager.
	 */
	private final class BackupSetResource implements IBackupSetResource {

		private final ThrottlerManager.ThrottlerInstance throttlerInstance;
		private final RootPaths roots;
		private final IMetadataHandler metadataHandler;
		private IBackupPathsListener pathsListener;
		/**
		 * Time of the last getScanOkCode evaluation; it starts at 0, so the first check always
		 * evaluates.
		 */
		private long lastOkCheck;

		public BackupSetResource(ThrottlerManager.ThrottlerInstance throttlerInstance, RootPaths roots, IMetadataHandler metadataHandler) {
			this.throttlerInstance = throttlerInstance;
			this.roots = roots;
			this.metadataHandler = metadataHandler;
		}

		public void setBackupPathsListener(IBackupPathsListener pathsListener) {
			this.pathsListener = pathsListener;
		}

		@Override
		public IBackupPathsListener getBackupPathsListener() {
			return pathsListener;
		}

		@Override
		public void addBackupFileToManualWatcher(File file) throws Exception {
			scheduledFileQueueMgr.startManualWatching(file);
		}

		/**
		 * The OK check runs at most once per OK_INTERVAL: checks at 0 s and 10.001 s evaluate, one
		 * at 5 s does not. For a scan, the set (if given) must still be scanning, and both the
		 * scanner flag and the worker must be running. For the watcher path, the file queue must
		 * be running. Every check that passes ends in a throttle call.
		 */
		@Override
		public void check(BackupSet backupSet, boolean scan) throws ControlException {
			long now = System.currentTimeMillis();
			if ((now - lastOkCheck) > OK_INTERVAL) {
				lastOkCheck = now;
				ScanOkCode okCode = getScanOkCode(backupSet);
				if (okCode != ScanOkCode.Ok) {
					if (okCode == ScanOkCode.OutOfSchedule) {
						log.info(msgShort("Backup set is out of schedule! Stopping..."));
						throw new BackupSetScanStopped();
					} else {
						log.info(msgShort("Backup is no longer enabled! Stopping..."));
						throw new ScanStopped();
					}
				}
			}
			if (scan) {
				if (backupSet != null) {
					if (!backupSet.getScanStats().isScanning()) {
						throw new ScanStopped();
					}
				}
				if (!isScannerRunning() || !scanWorker.isRunning()) {
					throw new ScanStopped();
				}
			} else {
				if (!isWatcherRunning()) {
					throw new ScanStopped();
				}
			}
			throttlerInstance.throttle();
		}

		@Override
		public String getCachePath() {
			return getConfig().cachePath.getValue();
		}

		@Override
		public BackupCiphers getBackupCiphers() {
			return backupManager.getBackupCiphers();
		}

		@Override
		public IMetadataHandler getMetadataHandler() {
			return metadataHandler;
		}

		@Override
		public RootPaths getRootPaths() {
			return roots;
		}

		@Override
		public void rescanDueToChange(BackupSet backupSet) {
			// A forced rescan of this set alone.
			rescan(false, true, backupSet.getId());
		}

		@Override
		public void rescanDueToError(BackupSet backupSet) {
			errorRescan(backupSet.getId());
		}

		@Override
		public void sendEvent(IBackupEvent event) {
			backupManager.sendEvent(event);
		}

		@Override
		public void updateBackupFrequency(BackupSet backupSet, long backupFrequency) {
			scheduledFileQueueMgr.setScheduledDelay(backupSet, backupFrequency);
		}

		@Override
		public void updateWatchPaths() {
			scheduledFileQueueMgr.updateWatchPaths();
			wakeupBackupScanner();
		}

		@Override
		public void wakeupBackupScanner() {
			scanWorker.wakeup();
		}

		@Override
		public void wakeupBackupSelector(WakeupCode code) {
			backupManager.wakeupSelector(WakeupCode.ScanStarted);
		}

		@Override
		public BackupClient getBackupClient(long targetGuid) {
			return backupManager.getBackupClient(targetGuid);
		}

		@Override
		public void updateBackupSets() {
			BackupSetsManager.this.updateBackupSets();
		}
	}

	/**
	 * The AWorker loop that runs full scans. The wakeup flag records a wakeup that arrives while
	 * the worker is busy, so the next idle wait is skipped rather than lost.
	 */
	private class ScanWorker extends AWorker {

		private boolean wakeup;

		public ScanWorker() {
			super("ScanWrkr");
		}

		@Override
		public void wakeup() {
			synchronized (this) {
				wakeup = true;
				super.wakeup();
			}
		}

		@Override
		protected void doWork() {
			if (!super.isRunning()) {
				return;
			}
			TreeSet<BackupSet> setsToScan = new TreeSet<BackupSet>();
			ArrayList<BackupSet> sets = getBackupSets();
			for (BackupSet backupSet : sets) {
				boolean scanNow = scanNowSetIds != null && doIt(scanNowSetIds, backupSet);
				if (backupSet.shouldScan(scanNow)) {
					setsToScan.add(backupSet);
				}
			}
			if (setsToScan.size() > 0 && super.isRunning()) {
				runFullScan(setsToScan);
			}
		}

		@Override
		protected void delay() throws InterruptedException {
			super.delay();
			if (super.isRunning()) {
				boolean ok = isOkToRun();
				if (ok) {
					startScheduledFileQueue();
					synchronized (this) {
						if (!wakeup) {
							ThreadUtils.wait(this, ERROR_RESCAN_DELAY);
						}
						wakeup = false;
					}
				} else {
					log.info(msg("No longer OK to run, stopping..."));
					BackupSetsManager.this.stop();
				}
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			if (e instanceof OutOfMemoryError) {
				backupManager.sendEvent(new OutOfMemoryEvent(BackupSetsManager.this,
																(OutOfMemoryError) e,
																"OutOfMemoryError running full scan...closing all target manifests!"));
			} else {
				String msg = msg("Exception running full scan...continuing " + e);
				log.warn(msg, new DebugException(msg, e));
			}
			return true;
		}

		@Override
		public void finish() throws Exception {
			super.finish();
			wakeupScanWorkerWaiters();
		}

		@Override
		public String toString() {
			return super.toString() + "[wakeup=" + wakeup + "]";
		}
	}

	/**
	 * Pairs with the wait in waitUntilStopped on the manager monitor.
	 */
	private synchronized void wakeupScanWorkerWaiters() {
		this.notifyAll();
	}

	/**
	 * Selection rule for the Linux and OpenSolaris drivers: a file counts if any current backup
	 * set selects it.
	 */
	private class BackupPathsRules implements IBackupPathsRules {

		@Override
		public boolean isSelected(File file) {
			ArrayList<BackupSet> backupSets = getBackupSets();
			for (BackupSet backupSet : backupSets) {
				boolean selected = backupSet.isSelected(file);
				if (selected) {
					return true;
				}
			}
			return false;
		}
	}

	public void log() {
		log.info("BackupSetsManager.this=" + this);
		log.info("BackupSetsManager.scheduledFileQueue=" + scheduledFileQueueMgr);
		for (BackupSet backupSet : getBackupSets()) {
			log.info("BackupSetsManager.backupSet=" + backupSet);
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("BackupSetsManager[ ");
		buffer.append("scannerRunning = ").append(scannerRunning);
		buffer.append(", scanInProgress = ").append(scanInProgress);
		buffer.append(", fileQueueRunning = ").append(scheduledFileQueueMgr.isRunning());
		buffer.append(", fileCheckInProgress = ").append(scheduledFileQueueMgr.isFileCheckInProgress());
		buffer.append(", errorRescan=").append(errorRescan);
		buffer.append(" ]");
		return buffer.toString();
	}

	@Override
	public void initialVolumes(Collection<Volume> volumes) {
		// we don't rescan for initial volumes
	}

	/**
	 * Rescans are not forced here, so the usual pause, busy, battery and schedule checks still
	 * apply.
	 */
	@Override
	public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
		/*
		 * Each added volume is offered to every backup set; the sets that report a match are rescanned. Each removed
		 * volume is passed on to every backup set.
		 */
		Set<Long> addedSetIds = new HashSet<Long>();
		for (Volume addedVolume : added) {
			volumeAdded(addedSetIds, addedVolume);
		}
		for (Volume removedVolume : removed) {
			volumeRemoved(removedVolume);
		}
		if (!addedSetIds.isEmpty()) {
			rescan(addedSetIds.toArray(new Long[addedSetIds.size()]));
		}
	}

	/**
	 * Adds the id of every set whose volumeAdded returns true.
	 */
	private void volumeAdded(Set<Long> setIds, Volume volume) {
		for (BackupSet backupSet : getBackupSets()) {
			boolean prefixed = backupSet.volumeAdded(volume);
			if (prefixed) {
				setIds.add(backupSet.getId());
			}
		}
	}

	private void volumeRemoved(Volume volume) {
		for (BackupSet backupSet : getBackupSets()) {
			backupSet.volumeRemoved(volume);
		}
	}

	/**
	 * Queued by errorRescan at the highest int priority; running it performs a plain rescan of the
	 * one set.
	 */
	public class RescanWork extends ABackupWork {

		private Long backupSetId;

		public RescanWork(Long backupSetId) {
			super(null);
			this.backupSetId = backupSetId;
		}

		@Override
		public int getPriority() {
			return Integer.MAX_VALUE;
		}

		@Override
		public void performWork() {
			rescan(backupSetId);
		}
	}

	public void setScanStatsInTarget(Long backupSetId, BackupClient target) {
		BackupSet set = getBackupSet(backupSetId);
		if (set != null) {
			set.setScanStatsInTarget(target);
		}
	}

	private String msgShort(String msg) {
		return LOG_PREFIX + msg;
	}

	/**
	 * Unlike msgShort, appends this manager's toString, which also reads the file queue's state.
	 */
	private String msg(String msg) {
		return LOG_PREFIX + msg + "; " + this;
	}

	/**
	 * Result of getScanOkCode; only Ok lets a scan run, and OutOfSchedule alone gives
	 * BackupSetScanStopped.
	 */
	private enum ScanOkCode {
		Ok, NoPermission, Paused, Busy, OutOfSchedule, Battery;
	}
}
