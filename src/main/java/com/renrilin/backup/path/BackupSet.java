package com.renrilin.backup.path;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.backup.event.BackupSetDestinationsChangedEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.BackupSetRetentionPolicyChangedEvent;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.DetectionShouldScanEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.backup.watcher.IScheduledFilePaths;
import com.renrilin.backup.watcher.ScheduledFileAction;
import com.renrilin.backup.watcher.ScheduledFileQueue;
import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.crypto.CryptoException;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One backup set at runtime. Instances order first by the backup-sets comparator applied to their
 * configs, then by id.
 */
class BackupSet implements IScheduledFilePaths, Comparable<BackupSet> {

    private static final Logger log = LoggerFactory.getLogger(BackupSet.class);

    /**
     * Supplies the cache directory, event sending, scan checks, rescan requests, backup clients
     * and the wakeup calls this set relies on.
     */
    private final IBackupSetResource rsrc;
    private final BackupSetConfig config;
    private final IListener configListener;

    /**
     * Selected paths found absent at scan start, or lying under a volume removed while a scan
     * runs. Iterating a synchronized set needs its lock, which is why volumeAdded loops inside
     * synchronized (missingPaths).
     */
    private final Set<Path> missingPaths = Collections.synchronizedSet(new LinkedHashSet<Path>());

    private final ScanStats stats;
    /**
     * Holds one entry per file seen since the last clear. The delete check treats any manifest
     * file missing from it as gone, so every read and write goes through ftsMonitor.
     */
    private final FileTodoSet fileTodoSet;
    private final FileTodoSetMonitor ftsMonitor = new FileTodoSetMonitor();

    /**
     * Replaced as a whole by backupPathsChanged; it stays null until the constructor's last call.
     */
    private PathSelectionRules rules;

    /**
     * File forms of the rules' top-level paths, refilled with the rules so that isTopLevel is a
     * plain set lookup.
     */
    private final HashSet<File> topLevelFiles = new HashSet<File>();

    private final BackupSetsConfigMap.BackupSetsComparator comparator = new BackupSetsConfigMap.BackupSetsComparator();

    /**
     * Never changed in place: add and removeTarget build a new array under targetsMonitor. A
     * reader can therefore take the reference once and iterate it without holding the lock.
     */
    private BackupClient[] targets = new BackupClient[0];
    private final BackupClientsMonitor targetsMonitor = new BackupClientsMonitor();

    private final PatternListConfigItem systemExcludes;
    private final PatternListConfigItem hostSystemExcludes;
    /**
     * Patterns whose matching files get a manual watcher during a full scan. checkFiles also
     * handles this field being null.
     */
    private final PatternListConfigItem manualFileWatchPatterns;

    /**
     * Has no members; an instance serves only as the lock for the targets array.
     */
    private class BackupClientsMonitor {
    }

    public BackupSet(
        final IBackupSetResource rsrc,
        final BackupSetConfig config,
        final PatternListConfigItem systemExcludes,
        final PatternListConfigItem hostSystemExcludes,
        final PatternListConfigItem manualFileWatchPatterns
    ) {
        this.rsrc = rsrc;
        this.config = config;
        this.systemExcludes = systemExcludes;
        this.hostSystemExcludes = hostSystemExcludes;
        this.manualFileWatchPatterns = manualFileWatchPatterns;
        configListener = new Listener(new ConfigListener());
        stats = ScanStats.getInstance(getId(), getScanStatsPath());
        fileTodoSet = new FileTodoSet(getFileTodoSetPath());
        addConfigListeners();
        openFTS();
        updateTargets(true);
        backupPathsChanged(true);
    }

    void delete() {
        tearDown();
        synchronized (ftsMonitor) {
            fileTodoSet.delete();
        }
        stats.deleteFile();
    }

    void tearDown() {
        closeFTS();
        synchronized (targetsMonitor) {
            // prevent any more backup client updates
            targets = new BackupClient[0];
        }

        removeConfigListeners();
    }

    /**
     * Cache file name built from a prefix and the set id; for example a cache path "/c" and id 7
     * give "/c/cpss7".
     */
    private String getScanStatsPath() {
        return rsrc.getCachePath() + "/" + "cpss" + getId();
    }

    private String getFileTodoSetPath() {
        return rsrc.getCachePath() + "/" + "cpgft" + getId();
    }

    /**
     * If the tree reports it was cleared, a rescan is requested and open is tried once more. Any
     * failure, including one from the second open, is only logged, so construction still
     * completes.
     */
    private void openFTS() {
        try {
            synchronized (ftsMonitor) {
                try {
                    fileTodoSet.open();
                }
                catch (BplusTreeCleared e) {
                    DebugException d = new DebugException(msg("The global file todo set was cleared...rescan!" + e), e);
                    log.warn(d.getMessage(), d);
                    rsrc.rescanDueToError(this);
                    fileTodoSet.open();
                }
            }
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception opening files " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    private void closeFTS() {
        synchronized (ftsMonitor) {
            fileTodoSet.close();
        }
    }

    /**
     * Public entry used by the config listeners; it always requests a rescan after rebuilding the
     * rules.
     */
    final void backupPathsChanged() {
        backupPathsChanged(false);
    }

    /**
     * Rebuilds the selection rules from the set's paths and user excludes plus the shared system
     * and host excludes, then refills topLevelFiles from the new top-level paths. During
     * construction no rescan is requested, because the set is not registered with the resource
     * yet.
     */
    private final void backupPathsChanged(boolean setup) {
        rules = new PathSelectionRules(config.backupPaths.pathSet.getValue(), config.backupPaths.userExcludes
                .getValue(),
                systemExcludes.getValue(), hostSystemExcludes.getValue());
        topLevelFiles.clear();
        Collection<Path> parentPaths = rules.getTopLevelPaths();
        for (Path path : parentPaths) {
            topLevelFiles.add(new File(path.getSafePath()));
        }
        if (!setup) {
            rsrc.rescanDueToChange(this);
        }
    }

    public ScanStats getScanStats() {
        return stats;
    }

    @Override
    public Long getId() {
        return config.getId();
    }

    /**
     * A run window that fails to parse counts as open, so a bad setting never blocks backups.
     */
    public boolean isWithinRunWindow() {
        try {
            return config.backupRunWindow.getValue().within();
        }
        catch (ParseException e) {
            log.warn(msg("Unable to parse backup set run window!  " + config.backupRunWindow));
            return true;
        }
    }

    /**
     * Returns null when file watching is disabled, so callers must tell "not watched" from an
     * empty collection.
     */
    @Override
    public Collection<Path> getPathsToWatch() {
        return config.watchFiles.getValue() ? rules.getTopLevelPaths() : null;
    }

    @Override
    public boolean isSelected(File file) {
        return rules.isSelected(file);
    }

    @Override
    public boolean isSelected(Path path) {
        return rules.isSelected(path);
    }

    public boolean isExcludedForHost(Path path) {
        return rules.isExcludedForHost(path);
    }

    /**
     * Exact File equality, so a file matches only when it was built from the same safe path string
     * as a top-level path.
     */
    @Override
    public boolean isTopLevel(File file) {
        return topLevelFiles.contains(file);
    }

    /**
     * The scheduling delay for watched files is the retention policy's backup frequency value.
     */
    @Override
    public long getScheduledDelay() {
        return config.retentionPolicy.backupFrequency.getValue();
    }

    /**
     * Perform a complete scan of this backup set. Note: this should only be called from a single thread.
     *
     * @param legalHoldExclusionsOverride path rules used to override all of the "normal" BackupSet exclusion rules
     *                                    so that deleted files matching exclusion rules will still be backed up when they are deleted. This
     *                                    param should only be provided when there is a legal hold on an {@link BackupSet}.
     */
    void scan(final PathSelectionRules legalHoldExclusionsOverride) throws ControlException {
        log.info(msg("Running scan."));
        Stopwatch sw = new Stopwatch();
        // Tells interrupted scans apart. Only a scan that was not stopped, including one ending in
        // BplusTreeCleared or an unexpected exception, gets a completion date and duration in the
        // finally block.
        boolean stopped = false;
        try {
            // reset the scan stats so that the status is appropriate
            // for a new scan.  this will be saved at the end of the method.
            resetScanStats();

            // after the stats have been reset, flag that we're ready to start the actual scan
            // and notify listeners
            stats.startScanning();
            // Each check lets the resource abort the scan by throwing, which the catch blocks
            // below turn into a stopped scan.
            rsrc.check(this, true);
            rsrc.sendEvent(new ScanStartedEvent(getId()));

            // this needs to be called after the scan stats have been reset
            scanStarted();

            // Read once, before the walk; the same value decides both metadata checks per file and
            // the delete check afterwards.
            boolean shouldCheckForDeletes = stats.shouldCheckForDeletes();

            // scan=true means a file that vanished during the walk is simply skipped rather than
            // queued as a deleted tree, and files get registered with the watchers.
            Context ctx = new Context(true);
            // tell the file-by-file code whether it should check the file's metadata.
            ctx.checkForMetadata = shouldCheckForDeletes;

            // Must run after the stats reset so every selected path gets a ScanPath entry and a
            // missing flag in the fresh stats.
            Collection<Path> paths = getPathsToScan();

            clearGlobalFileTodos();
            clearTargetFileTodos();

            rsrc.check(this, true);
            scanBackupPaths(ctx, paths);
            // check for deleted files after the full scan
            if (shouldCheckForDeletes) {
                // Runs only after every path has been walked; earlier, files not yet visited would
                // look deleted.
                checkAllForDeleted(legalHoldExclusionsOverride);
            }
        } catch (BackupSetsManager.BackupSetScanStopped e) {
            // scan stopped
            stopped = true;
            log.debug(msg("Backup set scan stopped."));
            // Returning from inside try still runs finally, which saves the stats and reports the
            // scan as not completed.
            return;
        } catch (ControlException e) {
            // scan not running
            stopped = true;
            log.debug(msg("Scanner is not running...stopped file system check."));
            throw e;
        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("BplusTreeCleared while scanning...rescan! " + e), e);
            log.warn(d.getMessage(), d);
            // A cleared tree leaves the scan incomplete, so a fresh scan is requested. stopped
            // stays false, though, so finally still records a completion date.
            rsrc.rescanDueToError(this);
            return;
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Unexpected Exception while scanning.  Setting last completed date! " + e), e);
            log.warn(d.getMessage(), d);
            // the scan is still treated as completed so that results are reported and stats are saved.
            return;
        } finally {
            long scanDuration = sw.stop();
            if (!stopped) {
                stats.setLastCompletedScanDate(System.currentTimeMillis());
                // A missing path leaves the delete-check flag as it was, so the next full scan
                // checks for deletes again once the path can be seen.
                if (missingPaths.isEmpty()) {
                    stats.setCheckForDeletes(false);
                }
                stats.setScanDurationInMs(scanDuration);
            }

            // Runs for every outcome, so the scanning flag never stays set after scan returns or
            // throws.
            stats.stopScanning();

            stats.save();

            // Passes true only when the scan was not stopped, matching the completion date
            // recorded above.
            scanStopped(!stopped);

            log.info(msg("Done scanning files. time(ms)=" + scanDuration + ", stopped=" + stopped));
        }
    }

    /**
     * Clears the scan stats and saves them.
     */
    void resetScanStats() {
        // Clears the scan stats and writes them out.
        stats.clearAndSave();
    }

    /**
     * Clears data about the last scan and saves the stats
     */
    void clearLastScan() {
        // Drops the record of the last scan and saves at once.
        stats.clearLastScan();
        stats.save();
    }

    /**
     * Marks the scan stats so that a check for deletes is needed the next time there is a complete scan.
     *
     * @param checkForDeletes true if there is a need to check for deleted files.
     */
    void setCheckForDeletes(boolean checkForDeletes) {
        // Saved immediately so the flag survives a restart before the next scan.
        stats.setCheckForDeletes(checkForDeletes);
        stats.save();
    }

    /**
     * Registers a ScanPath for every selected path before any walking starts, so the stats list
     * the whole set from the beginning. A path whose file does not exist is flagged missing and
     * added to missingPaths, which volumeAdded consults when a volume appears. missingPaths is
     * cleared first, so it reflects only this scan.
     */
    private Collection<Path> getPathsToScan() {
        missingPaths.clear();
        Collection<Path> paths = rules.getAllSelectedPaths();
        // Record all missing paths in the stats before scanning any path.
        for (Path path : paths) {
            String safePath = path.getSafePath();
            FileStat stat = FileStat.getFileStat(safePath);
            ScanPath scanPath = stats.getScanPath(safePath);
            if (scanPath == null) {
                scanPath = new ScanPath(safePath, path.isDirectory(), stat.isSymlink());
                stats.addScanPath(scanPath);
            }
            if (!stat.exists()) {
                scanPath.setMissing(true);
                log.warn(msgShort("Given backup path does not exist - path=" + path));
                missingPaths.add(path);
            }
        }
        return paths;
    }

    /**
     * Walks each selected path in order. Stats are saved after every path, so progress persists
     * even if a later path fails. A missing path is not walked, but its last scan date is still
     * updated. The Context passed in is shared by all paths.
     */
    private void scanBackupPaths(Context ctx, final Collection<Path> paths)
            throws ControlException, DataFileIOException, IOException {
        for (Path p : paths) {
            String safePath = p.getSafePath();
            stats.setCurScanPath(safePath);
            ScanPath scanPath = stats.getScanPath(safePath);
            if (scanPath == null) {
                log.warn(msgShort("Missing scan path stats for safePath=" + safePath));
                continue;
            }

            if (!scanPath.isMissing()) {
                File file = new File(safePath);
                // On macOS the resolved safe path replaces the configured one before the /Volumes
                // test below.
                if (SystemProperties.isOs(Os.Macintosh)) {
                    // the backup path may be a symlink, so resolve the safe path from the file first
                    safePath = FileUtility.getSafePath(file);
                }
                // a backup path within "/Volumes/" means the scan should follow volume directories
                if (SystemProperties.isOs(Os.Macintosh) && safePath.startsWith("/Volumes/")) {
                    // Never reset within the same Context. Once one path under /Volumes/ is seen,
                    // for example "/Volumes/Data/Docs", every later path in this scan also
                    // descends into volume directories.
                    ctx.followVolumes = true;
                }
                FileId parentFileId = FileId.getParentFileId(file);
                FileStat fileStat = FileStat.getFileStat(file);
                // Top-level entries pass topLevel=true; children found below them pass false.
                checkFiles(ctx, fileStat, parentFileId, true);
            }
            stats.setLastScanDate(System.currentTimeMillis());
            stats.save();
        }
    }

    /**
     * @see com.renrilin.backup.watcher.IScheduledFilePaths#handleScheduledFileActions(java.util.Collection)
     */
    @Override
    public void handleScheduledFileActions(Collection<ScheduledFileAction> files) {
        // Handles a batch from the scheduled file queue. Each file gets its own Context with
        // scan=false, so a vanished file is queued as a deleted tree instead of skipped.
        // fileCheckStarted is called before the loop and fileCheckDone in finally, so targets
        // always see a matching start and end. A ControlException ends the batch quietly, but
        // finally still runs.
        try {
            log.debug(msgShort("START Handling scheduled files - " + scheduleFileInfo(files)));
            fileCheckStarted();
            for (ScheduledFileAction action : files) {
                File file = action.getFile();
                FileId parentFileId = FileId.getParentFileId(file);
                FileStat fileStat = FileStat.getFileStat(file);
                Context context = new Context(false);
                // When handling scheduled files, always check the file's metadata.
                context.checkForMetadata = true;
                checkFiles(context, fileStat, parentFileId, false);
            }
        }
        catch (DataFileIOException e) {
            DebugException d = new DebugException(msg("DataFileIOException handling schedule file actions! " + e), e);
            log.warn(d.getMessage(), d);
        }
        catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("BplusTreeCleared handling schedule file actions...rescan!" + e),
                    e);
            log.warn(d.getMessage(), d);
            rsrc.rescanDueToError(this);
        }
        catch (ControlException e) {
            log.debug(msg("Watcher is not running...stopped file system check."));
            return;
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Unexpected Exception while handling watched files. " + e), e);
            log.warn(d.getMessage(), d);
        } finally {
            fileCheckDone();
            log.debug(msgShort("DONE Handling scheduled files - " + scheduleFileInfo(files)));
        }
    }

    private String scheduleFileInfo(Collection<ScheduledFileAction> files) {
        // Sums sizes and child counts across the actions for the log line. For example, two
        // actions of 10 and 20 bytes give "#files=2, size=30".
        int numFiles = files.size();
        long size = 0;
        int numChildren = 0;
        long sizeOfChildren = 0;
        for (ScheduledFileAction f : files) {
            size += f.getFileSize();
            numChildren += f.getNumChildren();
            sizeOfChildren += f.getSizeOfChildren();
        }
        return "#files=" + numFiles + ", size=" + size + ", #children=" + numChildren + ", sizeOfChildren=" + sizeOfChildren;
    }

    /**
     * @see com.renrilin.backup.watcher.IScheduledFilePaths#handleScheduledFileQueueChange(com.renrilin.backup.watcher.ScheduledFileQueue.ScheduledFileStats)
     */
    @Override
    public void handleScheduledFileQueueChange(
        ScheduledFileQueue.ScheduledFileStats scheduledFileStats
    ) {
        log.trace(msgShort("START Handling queue change notification. scheduledFileStats=" + scheduledFileStats));
        BackupClient[] targets = getTargets();

        for (BackupClient target : targets) {
            FileTodoStats ftsStats = target.getStats().getFileTodoStats(getId());
            ftsStats.setNumScheduledFiles(scheduledFileStats.getNumFiles());
            ftsStats.setNumScheduledBytes(scheduledFileStats.getNumBytes());
            ftsStats.setNextScheduledTime(scheduledFileStats.getNextScheduledTime());
            rsrc.sendEvent(new BackupStatsChangedEvent(target));
        }

        log.trace(msgShort("DONE Handling queue change notification."));
    }

    private void checkFiles(Context ctx, FileStat fileStat, FileId parentFileId, boolean topLevel)
            throws ControlException, DataFileIOException, BplusTreeCleared {
        rsrc.check(this, ctx.scan);

        // An unselected file is skipped together with everything beneath it, since recursion
        // happens only after this test.
        if (!isSelected(fileStat)) {
            return;
        }

        // Skip directories under /Volumes unless a backup path explicitly lies within /Volumes.
        if (SystemProperties.isOs(Os.Macintosh) &&
                !ctx.followVolumes &&
                fileStat.isDirectory() && fileStat.getSafePath().startsWith("/Volumes/")) {
            return;
        }
        try {

            FileId fileId = FileId.getFileId(fileStat.getSafePath());
            if (fileStat.exists()) {
                BackupFile backupFile = addFileToAll(ctx, fileStat, fileId, parentFileId, topLevel);
                // Get from backup file. If this file refers to a symlinked file/dir, we shouldn't follow it.
                boolean directory = backupFile.isDirectory();
                if (directory) {
                    addChildFiles(ctx, fileStat, fileId);
                }
                rsrc.sendEvent(new DetectionShouldScanEvent(backupFile));
                // Watch and manual-watch registration happens only during full scans. Scheduled
                // batches therefore never add new watchers.
                if (ctx.scan && config.watchFiles.getValue() && rsrc.getBackupPathsListener() != null) {
                    if (directory) {
                        rsrc.getBackupPathsListener().addBackupDirectory(backupFile.getSourceFile());
                    } else {
                        rsrc.getBackupPathsListener().addBackupFile(backupFile.getSourceFile());
                    }
                }
                if (ctx.scan && manualFileWatchPatterns != null &&
                        manualFileWatchPatterns.getValue().match(fileStat.getSafePath())) {
                    if (log.isTraceEnabled()) {
                        log.trace(msg("Start manual watch of file=" + fileStat));
                    }
                    rsrc.addBackupFileToManualWatcher(fileStat.getFile());
                }
            } else if (!ctx.scan) {
                // Only outside scan mode does a vanished file become a deleted tree for all
                // targets. A scan relies on the later manifest check instead.
                addDeletedTreeToAll(fileId);
            }
        } catch (ControlException e) {
            throw e;
        } catch (DataFileIOException e) {
            throw e;
        } catch (BplusTreeCleared e) {
            throw e;
        } catch (Throwable e) {
            // Any other failure skips just this file and its subtree. Out-of-memory errors are
            // reported as an event instead of being logged.
            if (e instanceof OutOfMemoryError) {
                rsrc.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e,
                        "OutOfMemoryError checking files...closing all target manifests!"));
            } else {
                String msg = msg("Exception adding source file...skipping - fileStat=" + fileStat + ", " + e);
                log.warn(msg, new DebugException(msg, e));
            }
        }
    }

    /**
     * A file the metadata handler does not support is rejected without being counted as ignored. A
     * selected directory can still be rejected when the handler marks it excluded. An unselected
     * symlink is kept if the rules would select it as a directory; everything else that is
     * rejected increments the ignored count.
     */
    private boolean isSelected(FileStat fileStat) {
        IMetadataHandler mh = rsrc.getMetadataHandler();
        if (!mh.isSupported(fileStat)) {
            return false;
        }
        boolean selected = rules.isSelected(fileStat.getSafePath(), fileStat.isDirectory());
        if (selected) {
            if (fileStat.isDirectory()) {
                boolean excludedFromBackup = mh.isExcluded(fileStat);
                if (excludedFromBackup) {
                    // doesn't contain data worth backing up
                    log.debug(msgShort("Excluding from backup...skipping - " + fileStat));
                    selected = false;
                }
            }
            return selected;
        } else {
            // a symlink that would be selected as a directory is still included
            if (fileStat.isSymlink() && rules.isSelected(fileStat.getSafePath(), true)) {
                log.info(msgShort("Including selected symlink directory " + fileStat));
                return true;
            }
            stats.incrementNumIgnored();
            if (log.isTraceEnabled()) {
                log.trace(msgShort("Ignoring fileStat=" + fileStat));
            }
            return false;
        }
    }

    /**
     * listFiles returns null when the directory cannot be read, and that case is treated like an
     * empty directory. Each child is checked with this directory's id as its parent.
     */
    private void addChildFiles(Context ctx, FileStat fileStat, FileId fileId) throws ControlException, IOException {
        File[] files = fileStat.getFile().listFiles();
        if (files != null && files.length > 0) {
            if (log.isTraceEnabled()) {
                log.trace(msgShort("..adding directory " + fileStat.getSafePath() + ", #files=" + files.length));
            }
            for (File child : files) {
                FileStat childFileStat = FileStat.getFileStat(child);
                checkFiles(ctx, childFileStat, fileId, false);
            }
        }
    }

    private BackupFile addFileToAll(
        Context ctx, FileStat fileStat, FileId fileId, FileId parentFileId, boolean topLevel
    )
            throws IOException {
        if (log.isTraceEnabled()) {
            log.trace(msgShort("Adding file to all - fileId=" + fileId + ", " + fileStat));
        }

        BackupFile backupFile = new BackupFile(fileId, parentFileId, fileStat);
        synchronized (ftsMonitor) {
            boolean newFile = true;

            FileTodoIndex fileTodoIndex = FileTodoIndex.newIndex(backupFile,
                    true,
                    fileStat.length(),
                    fileStat.lastModified(),
                    false);
            // A null return means a new entry, so the totals grow. A different non-null object
            // means an earlier entry was replaced: its recorded length is subtracted before the
            // new file is counted, so an entry of 100 bytes replaced by one of 150 nets +50.
            // Getting the same object back leaves the totals unchanged.
            FileTodoIndex existing = fileTodoSet.addFileTodoIndex(fileTodoIndex);

            if (existing != null) {
                // the file existed in the file todo set.  if the existing object
                // and the new object are not the same, this means that the new file has replaced the
                // existing so we have to adjust the statistics for the totals.
                if (fileTodoIndex != existing) {
                    stats.decrementStats(backupFile, existing.getSourceLength());
                    stats.incrementStats(fileStat, ctx.scan);
                }
            } else {
                // this entry for the file was indeed null, so we haven't added the stats
                stats.incrementStats(fileStat, ctx.scan);
            }
        }

        BackupClient[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupClient target : targets) {
                // hosted targets don't get files excluded for the host
                if (!target.isHosted() || !rules.isExcludedForHost(backupFile.getPath())) {
                    target.getBackupQueue().addFile(getId(), backupFile, fileStat, topLevel, ctx.checkForMetadata);
                }
            }
        }
        return backupFile;
    }

    /**
     * A failed clear is only logged and the scan goes on, so leftover entries could mask deletions
     * in this scan's delete check.
     */
    private void clearGlobalFileTodos() throws ControlException {
        rsrc.check(this, true);
        synchronized (ftsMonitor) {
            try {
                log.debug(msg("Clearing global file todo set."));
                fileTodoSet.clear();
            } catch (IOException e) {
                String msg = msg("Exception clearing global file todo set! " + e);
                log.warn(msg, new DebugException(msg, e));
            }
        }
    }

    private void clearTargetFileTodos() throws ControlException {
        rsrc.check(this, true);
        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            target.clearFileTodos(getId());
        }
    }

    /**
     * Raises the checking-for-deletes flag for the whole pass, and finally clears it even when a
     * ControlException aborts the check.
     */
    private void checkAllForDeleted(final PathSelectionRules exclusionsOverride) throws ControlException {
        try {
            stats.setCheckingForDeletes(true);

            log.debug(msg("Checking all backup targets for deleted files."));
            BackupClient[] targets = getTargets();
            for (BackupClient target : targets) {
                checkForDeleted(target, exclusionsOverride);
            }
        } finally {
            stats.setCheckingForDeletes(false);
        }
    }

    /**
     * @param exclusionsOverride path rules used to override all of the "normal" BackupSet exclusion rules for checking
     *                           for deleted files. Deleted files which match exclusion rules will still be backed up. This param should only be
     *                           provided when there is a legal hold on an {@link BackupSet}.
     */
    private void checkForDeleted(BackupClient target, final PathSelectionRules exclusionsOverride)
            throws ControlException {
        // Every file in the FMF that is no longer in the global file todo set is recorded as deleted or removed.
        ClientManifest2 manifest = target.getManifestMgr().openManifest();
        if (manifest != null) {
            try {
                log.debug(msg("Start looking for deleted files in FMF. target=" + target));
                Stopwatch st = new Stopwatch();
                int numDeleted = 0;
                int numRemoved = 0;
                BackupCiphers ciphers = rsrc.getBackupCiphers();
                FileManifest fm = manifest.getFileManifest();
                for (IOIterator<FileId> iter = fm.fileIdIterator(); iter.hasNext(); ) {
                    FileId fileId = iter.next();

                    // Checked on every manifest entry so a stop request interrupts a long manifest
                    // walk.
                    rsrc.check(this, true);
                    boolean exists;
                    synchronized (ftsMonitor) {
                        exists = fileTodoSet.containsFileTodoIndex(fileId);
                    }

                    if (!exists) {
                        SecureFileVersion entry = fm.getSecureBackupFileVersion(fileId);
                        // A null entry, or one whose latest version is already marked deleted,
                        // needs nothing queued.
                        if (entry != null && !entry.getVersion().isDeleted()) {
                            try {
                                BackupFile backupFile = entry.getBackupFile().toBackupFile(ciphers);
                                Path path = backupFile.getPath();
                                boolean selected = rules.isWithinPathSet(path);
                                if (selected) {
                                    boolean hasRoot = rsrc.getRootPaths().hasRoot(path);
                                    if (hasRoot) {
                                        // Now check if the file has been excluded for this set.
                                        if (isFileExcluded(target, path, exclusionsOverride)) {
                                            // record a removal without a deleted version
                                            target.getBackupQueue().addRemovedFileTodoIndex(getId(), backupFile);
                                            numRemoved++;
                                            continue;
                                        }

                                        if (backupFile.isResourceFile()) {
                                            // don't mark the file deleted if the parent is still in the fts.
                                            FileId parentFileId = backupFile.getParentFileId();
                                            if (fileTodoSet.containsFileTodoIndex(parentFileId)) {
                                                continue;
                                            }
                                        }

                                        if (target.getBackupQueue()
                                                .addDeletedFileTodoIndex(getId(), backupFile, entry.getVersion())) {
                                            numDeleted++;
                                        }
                                    }
                                } else {
                                    // clean up old legacy parents of path set files
                                    if (!backupFile.getFileId().equals(FileId.getFileId(path.getSafePath())) &&
                                            rsrc.getRootPaths()
                                                    .hasRoot(path)) {
                                        log.info(msgShort("Removing old legacy parent of path set file! " + backupFile));
                                        if (target.getBackupQueue()
                                                .addDeletedFileTodoIndex(getId(), backupFile, entry.getVersion())) {
                                            numDeleted++;
                                        }
                                    }
                                }
                            } catch (CryptoException e) {
                                log.warn(msg("CryptoException looking for deleted files in FMF - entry=" + entry +
                                        ", target=" + target + ", " + e), e);
                            }
                        }
                    }
                }
                log.debug(msg(
                        "Done looking for deleted files in FMF - numDeleted=" + numDeleted + ", numRemoved=" + numRemoved +
                                ", time(ms)=" +
                                st.stop() + ", target=" + target));
            }
            catch (ControlException e) {
                throw e;
            } catch (IOException e) {
                // An IOException ends the check for this target only; the manifest is closed in
                // finally either way.
                log.warn(msg("IOException looking for deleted files in FMF - target=" + target + ", " + e), e);
            } finally {
                target.getManifestMgr().closeManifest(manifest);
            }
        } else {
            // Without an open manifest this target gets no delete check in this scan.
            log.info(msg("Failed to open Manifest during check for deleted...skipping"));
        }
    }

    /**
     * A non-null override replaces the set's own exclusions, but hosted targets still apply host
     * exclusions from the set's rules. Because && binds tighter than ||, a path excluded by
     * neither source yet host-excluded on a hosted target returns true.
     */
    private boolean isFileExcluded(BackupClient target, Path path, PathSelectionRules legalHoldOverride) {
        if (legalHoldOverride == null) { // not in legal hold
            return rules.isExcluded(path) || target.isHosted() && rules.isExcludedForHost(path);
        }
        return legalHoldOverride.isExcluded(path) || target.isHosted() && rules.isExcludedForHost(path);
    }

    /**
     * Called only for vanished files outside scan mode; a failure here is caught by checkFiles'
     * general handler and logged.
     */
    private void addDeletedTreeToAll(FileId fileId) throws Exception {
        BackupClient[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupClient target : targets) {
                target.getBackupQueue().addDeletedTree(getId(), fileId);
            }
        }
    }

    private void scanStarted() throws IOException {
        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            target.getBackupQueue().scanStarted(getId());
        }
    }

    private void scanStopped(boolean completed) {
        // Reports the totals gathered so far to every target, even when the scan was stopped part
        // way.
        int numFiles = stats.getTotalFiles();
        long numBytes = stats.getTotalSize();

        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            target.getBackupQueue().scanDone(getId(), numFiles, numBytes);
        }
        rsrc.sendEvent(new ScanStoppedEvent(getId(), completed, stats));
        sendStatsChanged();
    }

    private void sendStatsChanged() {
        rsrc.sendEvent(new ScanStatsChangedEvent(getId(), stats));
    }

    /**
     * Marks the start of a scheduled batch on every target queue and sends one stats event per
     * target.
     */
    private void fileCheckStarted() throws IOException {
        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            target.getBackupQueue().fileCheckStarted(getId());
            rsrc.sendEvent(new BackupStatsChangedEvent(target));
        }
    }

    /**
     * The selector is woken in finally, so it runs even if a target's fileCheckDone throws.
     */
    private void fileCheckDone() {
        try {
            BackupClient[] targets = getTargets();
            for (BackupClient target : targets) {
                target.getBackupQueue().fileCheckDone(getId());
            }
            sendStatsChanged();
        } finally {
            rsrc.wakeupBackupSelector(WakeupCode.FileCheckDone);
        }
    }

    /**
     * Returns true when the new volume's root contains any path that was missing. The last scan is
     * then cleared and the delete-check flag set, so the next shouldScan call sees no completion
     * date and a full scan runs. The interval result is only logged; the flag is set to true
     * either way. missingPaths itself is refreshed only by the next scan.
     */
    boolean volumeAdded(Volume volume) {
        boolean missingAdded = false;
        File root = volume.getRootDir();
        if (missingPaths.size() > 0) {
            Path rootPath = new Path(FileUtility.getSafePath(root), true);
            synchronized (missingPaths) {
                for (Path path : missingPaths) {
                    if (rootPath.contains(path)) {
                        log.info(msgShort("Root added for a missing path=" + path));
                        missingAdded = true;
                    }
                }
            }
        }

        if (missingAdded) {
            // a backup path that was previously missing has been detected, so
            // indicate that a rescan should happen and that deleted files should be checked.
            boolean checkForDeleted = hasScanIntervalBeenReached();
            log.info(msgShort("Missing paths have been added, rescanning - checkForDeleted=" + checkForDeleted));
            clearLastScan();
            setCheckForDeletes(true);
        }
        return missingAdded;
    }

    /**
     * Paths under the removed root are added to missingPaths only while a scan runs. This keeps
     * that scan from clearing the delete-check flag when it finishes.
     */
    void volumeRemoved(Volume volume) {
        File root = volume.getRootDir();
        // only bother removing volumes when a scan is running.
        if (stats.isScanning()) {
            Path rootPath = new Path(FileUtility.getSafePath(root), true);
            Collection<Path> paths = rules.getAllSelectedPaths();
            for (Path path : paths) {
                if (rootPath.contains(path)) {
                    log.info(msgShort("Root removed for a backup path=" + path));
                    missingPaths.add(path);
                }
            }
        }
    }

    /**
     * Sets the scan status in the file todo stats of the specified target.
     *
     * @param target
     */
    public void setScanStatsInTarget(BackupClient target) {
        boolean scanning = stats.isScanning();
        int numFiles = stats.getTotalFiles();
        long numBytes = stats.getTotalSize();

        log.info(msgShort("Setting scan stats in target=" + target.getIdPair() + ", scanning=" + scanning +
                ", numFiles=" + numFiles + ", numBytes=" + numBytes + ", stats=" + stats));

        FileTodoStats ftsStats = target.getStats().getFileTodoStats(getId());
        ftsStats.setScanning(scanning);
        ftsStats.setNumFilesScanned(numFiles);
        ftsStats.setNumBytesScanned(numBytes);
    }

    /**
     * First drops targets no longer listed as destinations, then adds listed ones not yet present.
     * The loop runs over a snapshot, so removals do not disturb it. A guid for which the resource
     * returns no client is skipped until the next update.
     */
    void updateTargets(final boolean setup) {
        // first, remove any targets that are no longer valid destinations
        for (BackupClient target : getTargets()) {
            boolean valid = config.destinations.containsKey(target.getTargetId());
            if (!valid) {
                removeTarget(target);
            }
        }

        // second, add any targets that don't exist
        Set<Long> existingGuids = getTargetGuids();
        List<Long> assignedGuids = config.destinations.keySet();
        for (Long guid : assignedGuids) {
            boolean exists = existingGuids.contains(guid);
            if (!exists) {
                BackupClient target = rsrc.getBackupClient(guid);
                if (target != null) {
                    addTarget(target, setup);
                }
            }
        }
    }

    private void addTarget(BackupClient target, final boolean setup) {
        try {
            synchronized (targetsMonitor) {
                boolean added = add(target);
                if (added) {
                    if (setup) {
                        // we're adding the new target at startup, so no copying
                        target.addBackupFileTodoSet(getId(), null);
                    } else {
                        log.debug(msgShort("Adding a new target to backup set - target=" + target));
                        synchronized (ftsMonitor) {
                            target.addBackupFileTodoSet(getId(), fileTodoSet);
                        }
                    }
                }
            }
            setScanStatsInTarget(target);
        } catch (IOException e) {
            String msg = msg("Exception copying global file todo set...rescan " + e + ", target=" + target);
            log.warn(msg, new DebugException(msg, e));
            rsrc.rescanDueToError(this);
        }
    }

    /**
     * Targets match by target id. A duplicate returns false and leaves the array as it was.
     */
    private boolean add(BackupClient target) {
        assert target != null;
        synchronized (targetsMonitor) {
            // determine if it already exist.
            for (BackupClient existing : targets) {
                if (existing.getTargetId() == target.getTargetId()) {
                    return false;
                }
            }
            ArrayList<BackupClient> list = new ArrayList<BackupClient>(Arrays.asList(targets));
            list.add(target);
            targets = list.toArray(new BackupClient[list.size()]);
            return true;
        }
    }

    private void removeTarget(BackupClient target) {
        boolean removed = false;
        synchronized (targetsMonitor) {
            ArrayList<BackupClient> list = new ArrayList<BackupClient>(Arrays.asList(targets));
            for (Iterator<BackupClient> iterator = list.iterator(); iterator.hasNext(); ) {
                BackupClient existing = iterator.next();
                if (existing.getTargetId() == target.getTargetId()) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                targets = list.toArray(new BackupClient[list.size()]);
            }
        }

        if (removed) {
            target.deleteBackupFileTodoSet(getId());
        }
    }

    /**
     * Returns the shared array itself. Callers must not modify it; it stays unchanged because
     * updates always build a new array.
     */
    private BackupClient[] getTargets() {
        BackupClient[] targets;
        synchronized (targetsMonitor) {
            targets = this.targets;
        }
        return targets;
    }

    private Set<Long> getTargetGuids() {
        Set<Long> guids;
        synchronized (targetsMonitor) {
            guids = new HashSet<Long>(targets.length);
            for (BackupClient target : targets) {
                guids.add(target.getTargetId());
            }
        }
        return guids;
    }

    /**
     * scanNow bypasses the run window. Otherwise a scan happens inside the window when one is
     * required or the interval is reached. Only the interval case sets the delete-check flag here;
     * for example, a scan forced by a missing completion date leaves the flag untouched.
     */
    boolean shouldScan(boolean scanNow) {
        boolean intervalReached = false;
        boolean shouldScan = false;
        if (scanNow) {
            log.info(msg("shouldScan: Scan now because 'scanNow' was issued."));
            shouldScan = true;
        } else if (isWithinRunWindow()) {
            shouldScan = scanRequired();
            if (!shouldScan) {
                // remember if the interval was reached so that it can be used to flag
                // that we need to check for deleted files.
                intervalReached = hasScanIntervalBeenReached();
                shouldScan = intervalReached;
            }
        }

        // if we need to scan, the check for deletes has not been set and the scan interval has been reached,
        // set the stats and save them.
        if (shouldScan && !stats.shouldCheckForDeletes() && intervalReached) {
            stats.setCheckForDeletes(true);
            stats.save();
        }
        return shouldScan;
    }

    /**
     * Determines if a complete scan is required.  This is the case when there is no last completed scan date or
     * when the paths listener, if enabled, does not have paths loaded.
     *
     * @return true if a complete scan is required.
     */
    private boolean scanRequired() {
        // A zero completion date, which the reset stats or clearLastScan can produce, forces a
        // full scan.
        long lastCompletedScanDate = stats.getLastCompletedScanDate();
        if (lastCompletedScanDate == 0) {
            log.info(msg("scanRequired: Scan now because there is no last completed scan date."));
            return true;
        }

        // When watching is on and the rules are not empty, a paths listener holding no paths also
        // forces a scan, since it gets its paths only during a full scan.
        if (rsrc.getBackupPathsListener() != null &&
                config.watchFiles.getValue() &&
                !rules.isEmpty() &&
                !rsrc.getBackupPathsListener().hasBackupPaths()) {
            log.info(msg("scanRequired: PATHS LISTENER: Scan now because the paths listener does not have paths loaded."));
            return true;
        }
        return false;
    }

    /**
     * Intervals under a day are compared against elapsed time. For example, an interval of
     * 3,600,000 ms with the last completion 3,700,000 ms ago returns true. Longer intervals fire
     * only in the two minutes after today's scan time, and only if the last completion is over two
     * minutes old.
     */
    private boolean hasScanIntervalBeenReached() {
        try {
            long lastCompletedScanDate = stats.getLastCompletedScanDate();

            long now = System.currentTimeMillis();
            Date lastCompleted = new Date(lastCompletedScanDate);

            long scanInterval = config.scanInterval.getValue();
            if (scanInterval < 86400000) {
                if (now - lastCompletedScanDate > scanInterval) {
                    log.info(msg(
                            "hasIntervalBeenReached: MINUTELY/HOURLY: Scan now because scan interval has been reached - " +
                                    "scanInterval=" + scanInterval + ", now=" + new Date(now) + ", lastCompleted=" +
                                    lastCompleted));
                    return true;
                }
                return false;
            }

            String timeOfDay = config.scanTime.getValue();
            Date scanDate = Time.getTodayAtTimeOfDay(timeOfDay);
            long diff = now - scanDate.getTime();
            long window = 2 * 60 * 1000; // two minute window
            if (diff < 0 || diff > window || (now - lastCompletedScanDate) <= window) {
                return false;
            }

            // Compares today's scan time with the scan time on the day of the last completion.
            // With a daily interval, a 02:00 scan time and a completion yesterday at 02:05, the
            // gap is exactly one day, so this returns true. With a weekly interval and a
            // completion three days ago, the gap is too short, so it returns false.
            Date lastTOD = Time.getDateAtTimeOfDay(timeOfDay, lastCompleted);
            if (scanDate.getTime() - lastTOD.getTime() < scanInterval) {
                return false;
            }

            log.info(msg(
                    "hasIntervalBeenReached: DAILY: Scan now because scan interval has been reached - scanDate=" +
                            scanDate + ", lastTOD=" + lastTOD + ", scanInterval=" + scanInterval + " (" +
                            Formatter.getElapsedTimeString(
                                    scanInterval) + ")" + ", now=" + new Date(now) + ", lastCompleted=" + lastCompleted));
            return true;
        } catch (ParseException e) {
            String msg = msg("hasIntervalBeenReached: Exception getting scan interval " + e);
            log.warn(msg, new DebugException(msg, e));
            return false;
        }
    }

    /**
     * Both scanInterval and scanTime report through ScanTimeModifiedEvent, so either change resets
     * the last completion date the same way.
     */
    private void addConfigListeners() {
        config.backupPaths.pathSet.addListener(configListener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
        config.backupPaths.userExcludes.addListener(configListener, BackupPathsConfig.Events.UserExcludesModifiedEvent.class);
        systemExcludes.addListener(configListener, BackupConfig.Events.SystemExcludesModifiedEvent.class);
        hostSystemExcludes.addListener(configListener, BackupConfig.Events.HostSystemExcludesModifiedEvent.class);
        manualFileWatchPatterns
                .addListener(configListener, BackupConfig.Events.ManualFileWatchPatternsModifiedEvent.class);
        config.scanInterval.addListener(configListener, BackupSetConfig.Events.ScanTimeModifiedEvent.class);
        config.scanTime.addListener(configListener, BackupSetConfig.Events.ScanTimeModifiedEvent.class);
        config.backupRunWindow.addListener(configListener, BackupSetConfig.Events.BackupRunWindowModifiedEvent.class);
        config.retentionPolicy.listenForRetentionPolicyChanges(configListener);
        config.retentionPolicy.backupFrequency
                .addListener(configListener, RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent.class);
        config.watchFiles.addListener(configListener, BackupSetConfig.Events.WatchFilesModifiedEvent.class);
        config.destinations.addListener(configListener, BackupSetConfig.Events.DestinationsModifiedEvent.class);
    }

    /**
     * Mirrors addConfigListeners one for one, so a torn-down set receives no further config
     * events.
     */
    private void removeConfigListeners() {
        config.backupPaths.pathSet.removeListener(configListener);
        config.backupPaths.userExcludes.removeListener(configListener);
        systemExcludes.removeListener(configListener);
        hostSystemExcludes.removeListener(configListener);
        manualFileWatchPatterns.removeListener(configListener);
        config.scanInterval.removeListener(configListener);
        config.scanTime.removeListener(configListener);
        config.backupRunWindow.removeListener(configListener);
        config.retentionPolicy.stopListeningForRetentionPolicyChanges(configListener);
        config.retentionPolicy.backupFrequency.removeListener(configListener);
        config.watchFiles.removeListener(configListener);
        config.destinations.removeListener(configListener);
    }

    /**
     * Receives config change events through the Listener wrapper created in the constructor, with
     * one handleEvent overload per event type registered in addConfigListeners.
     */
    public final class ConfigListener {

        public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
            // The paths config is stamped as modified before the rules are rebuilt and the
            // watchers updated.
            config.backupPaths.setLastModifiedToNow();
            backupPathsChanged();
            rsrc.updateWatchPaths();
            rsrc.sendEvent(new BackupSetPathsChangedEvent(getId()));
        }

        public void handleEvent(BackupPathsConfig.Events.UserExcludesModifiedEvent event) {
            backupPathsChanged();
        }

        public void handleEvent(BackupConfig.Events.SystemExcludesModifiedEvent event) {
            backupPathsChanged();
        }

        public void handleEvent(BackupConfig.Events.HostSystemExcludesModifiedEvent event) {
            backupPathsChanged();
        }

        /**
         * Manual watchers are registered only during full scans, so a pattern change goes through
         * the rebuild-and-rescan path.
         */
        public void handleEvent(BackupConfig.Events.ManualFileWatchPatternsModifiedEvent event) {
            backupPathsChanged();
        }

        public void handleEvent(BackupSetConfig.Events.BackupRunWindowModifiedEvent event) {
            rsrc.wakeupBackupSelector(WakeupCode.BackupRunWindowChanged);
            rsrc.wakeupBackupScanner();
        }

        public void handleEvent(BackupSetConfig.Events.ScanTimeModifiedEvent event) {
            long lastCompletedScanDate = stats.getLastCompletedScanDate();
            if (lastCompletedScanDate > 0) {
                log.info(msg("ScanModifiedEvent: Resetting last completed scan date."));
                // Set to 1 rather than 0, so scanRequired does not fire, while any interval
                // shorter than a day is long past; a one-hour interval is reached at once.
                stats.setLastCompletedScanDate(1);
                stats.save();
            }
            rsrc.wakeupBackupScanner();
        }

        public void handleEvent(RetentionPolicyConfig.Events.RetentionPolicyModifiedEvent event) {
            // A retention change also marks the backup paths config as modified, along with
            // stamping the policy's own timestamp.
            config.backupPaths.setLastModifiedToNow();
            config.retentionPolicy.lastModified.setValue(System.currentTimeMillis());
            rsrc.sendEvent(new BackupSetRetentionPolicyChangedEvent(getId()));
        }

        public void handleEvent(RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent event) {
            // Reschedules this set's watched files with the new delay, then recomputes each
            // target's next backup time.
            rsrc.updateBackupFrequency(BackupSet.this, getScheduledDelay());
            BackupClient[] targets = getTargets();
            for (BackupClient target : targets) {
                target.setNextBackupTimestamp(getId(), "Backup frequency changed");
            }
        }

        public void handleEvent(BackupSetConfig.Events.WatchFilesModifiedEvent event) {
            rsrc.updateWatchPaths();
        }

        public void handleEvent(BackupSetConfig.Events.DestinationsModifiedEvent event) {
            // Destination changes are applied by the resource rebuilding the backup sets.
            config.backupPaths.setLastModifiedToNow();
            rsrc.updateBackupSets();
            rsrc.sendEvent(new BackupSetDestinationsChangedEvent(getId()));
        }
    }

    /**
     * Per-walk flags. scan fixes full-scan versus scheduled behaviour, followVolumes allows
     * descending into /Volumes, and checkForMetadata is passed on to each target's queue.
     */
    private class Context {
        private final boolean scan;
        private boolean followVolumes;
        private boolean checkForMetadata;

        private Context(boolean scan) { this.scan = scan; }
    }

    /**
     * Has no members; an instance serves only as the lock around fileTodoSet.
     */
    private class FileTodoSetMonitor {
    }

    private String msgShort(String msg) {
        return "BSM:: SET-" + config.getId() + ": " + msg;
    }

    private String msg(String msg) {
        return "BSM:: SET-" + config.getId() + ": " + msg + "; " + this;
    }

    /**
     * Ties in the configs' order fall back to the id, so two sets compare as equal only when their
     * ids match.
     */
    @Override
    public int compareTo(BackupSet other) {
        int compare = comparator.compare(config, other.config);
        if (compare == 0) {
            compare = getId().compareTo(other.getId());
        }

        return compare;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        builder.append("backupSetId=").append(getId());
        builder.append(", fileTodoSet=").append(fileTodoSet);
        builder.append(", rules=").append(rules);
        builder.append(", stats=").append(stats);
        // Reads the array length without taking targetsMonitor; this string is only used in log
        // messages.
        builder.append(", #targets=").append(targets.length);
        builder.append("]");
        return builder.toString();
    }
}
