package com.ixlatra.desktop.model;

import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.path.ScanPath;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Model holding the scan statistics of a backup set.
 * 
 */
public class ScanStatsModel extends Model implements IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(ScanStatsModel.class);

    /**
     * Registry from backup set id to its model. Compound check-then-put steps lock on this map
     * itself, so a set never gets two models.
     */
    private static final Map<Long, ScanStatsModel> backupSetScanStats = Collections.synchronizedMap(new HashMap<Long, ScanStatsModel>());
    /**
     * Has no state of its own; it only carries notifications about registry membership and stats
     * changes to collection observers.
     */
    private static final AllScanStatsModel collectionModel = new AllScanStatsModel();
    /**
     * Ids of sets whose most recent stats reported scanning. Only setScanStats writes it, and
     * clear() empties it.
     */
    private static final Set<Long> scanning = Collections.synchronizedSet(new HashSet<Long>());

    private final long backupSetId;
    /**
     * Null until the first matching setScanStats call, which is why every reader below falls back
     * to 0, null or false.
     */
    private ScanStats scanStats;

    ScanStatsModel(long backupSetId) {
        this.backupSetId = backupSetId;
    }

    /**
     * Returns the live synchronized set rather than a copy, so callers see later changes and must
     * lock on it while iterating.
     */
    public static Set<Long> getScanningBackupSets() {
        return scanning;
    }

    public static void addCollectionObserver(IAllScanStatsModelObserver ob) {
        collectionModel.addObserver(ob);
    }
    
    /**
     * Asks each registered model rather than reading the scanning set, so the answer rests on the
     * stored snapshots. The loop runs over a copy of the values.
     */
    public static boolean isSystemScanning() {
        Set<ScanStatsModel> stats = new HashSet<ScanStatsModel>(backupSetScanStats.values());
        for (ScanStatsModel ss : stats) {
            if (ss.isScanning()) {
                return true;
            }
        }
        return false;
    }
    
    public static ScanStatsModel getInstance(long backupSetId) {
        boolean changed = false;
        try {
            // The lookup and the insert share one lock, so two threads asking for the same new id
            // get the same model.
            synchronized (backupSetScanStats) {
                ScanStatsModel model = backupSetScanStats.get(backupSetId);
                if (model == null) {
                    model = new ScanStatsModel(backupSetId);
                    backupSetScanStats.put(backupSetId, model);
                    changed = true;
                }
                return model;
            }
        } finally {
            if (changed) {
                collectionModel.notifyUpdate();
            }
        }
    }

    public static void clear() {
        scanning.clear();
    }

    /**
     * Return the highest {@link ScanStatsModel#getCompletedRatio(BackupClientStatsModel)} of all
     * ScanStatsModels globally known.
     * 
     * @return the highest completed ratio of all currently known
     *         ScanStatsModels.
     */
    public static double getHighestCompletedRatio(BackupClientStatsModel backupStats) {
        Set<ScanStatsModel> stats = new HashSet<ScanStatsModel>(backupSetScanStats.values());
        // Starting at 0 makes an empty registry return 0; ratios of 0.25 and 0.8 give 0.8.
        double max = 0;
        for (ScanStatsModel ss : stats) {
            max = Math.max(max, ss.getCompletedRatio(backupStats));
        }
        return max;
    }

    public long getBackupSetId() {
        return backupSetId;
    }

    public void setScanStats(ScanStats stats) {
        // Stats with no id, or with another set's id, are dropped without any notification; a
        // model for set 7 ignores stats for set 8. The boxed id is compared with equals against
        // the autoboxed field.
        if (stats == null || stats.getBackupSetId() == null || !stats.getBackupSetId().equals(backupSetId)) {
            return;
        }
        this.scanStats = stats;
        // Keeps the static scanning set in step with the latest snapshot for this id.
        if (stats.isScanning()) {
            scanning.add(stats.getBackupSetId());
        } else {
            scanning.remove(stats.getBackupSetId());
        }
        // Observers of this model are told first, then observers of the whole collection.
        notifyUpdate();
        collectionModel.notifyUpdate();
        if (scanStats == null || log.isTraceEnabled()) {
            log();
        }
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    public boolean isEmpty() {
        return scanStats == null;
    }

    public boolean isScanning() {
        return scanStats != null && scanStats.isScanning();
    }

    public boolean isCheckingForDeletes() {
        return scanStats != null && scanStats.isCheckingForDeletes();
    }

    public long getTotalSize() {
        return (scanStats != null) ? scanStats.getTotalSize() : 0;
    }

    public long getCompletedSize(BackupClientStatsModel backupStats) {
        return CPRule.getBackupCompletedSize(scanStats, getFileTodoStats(backupStats));
    }

    public long getCompletedFiles(BackupClientStatsModel backupStats) {
        return CPRule.getBackupCompletedFiles(scanStats, getFileTodoStats(backupStats));
    }

    public double getCompletedRatio(BackupClientStatsModel backupStats) {
        return CPClientRule.getBackupCompletedRatio(scanStats, getFileTodoStats(backupStats));
    }

    private FileTodoStats getFileTodoStats(BackupClientStatsModel backupStats) {
        if (backupStats != null) {
            return backupStats.getFileTodoStats(backupSetId);
        }
        return null;
    }

    public long getRemainingFilesToBackup(BackupClientStatsModel backupStats, boolean includeScheduled) {
        // The field is read once, so the rule receives a single snapshot even if another thread
        // replaces it during the call.
        ScanStats ss = scanStats;
        return CPRule.getRemainingFilesToBackup(ss, getFileTodoStats(backupStats), includeScheduled);
    }

    public int getTotalFiles() {
        return (scanStats != null) ? scanStats.getTotalFiles() : 0;
    }

    public long getLastCompletedScanDate() {
        return (scanStats != null) ? scanStats.getLastCompletedScanDate() : 0;
    }

    public ScanPath getCurScanPath() {
        return (scanStats != null) ? scanStats.getCurScanPath() : null;
    }

    public ScanPath getScanPath(String safePath) {
        return (scanStats != null) ? scanStats.getScanPath(safePath) : null;
    }

    public void log() {
        final String cls = this.getClass().getSimpleName();
        log.info(cls + ".scanStats=" + scanStats);
    }

    /**
     * Must run once a ConfigModel exists; until then the registry grows only through getInstance.
     */
    public static void init() {
        ConfigModel.getInstance().addObserver(new ConfigListener());
    }

    public static class ConfigListener implements IModelObserver {
        public void handleModelUpdate(ConfigModel model) {
            boolean changed = false;
            try {
                BackupSetsConfigMap sets = model.getConfig().serviceBackup.backup.backupSets;
                // All registry edits happen under the registry lock. The collection notification
                // is deferred to finally and runs after the lock is released.
                synchronized (backupSetScanStats) {
                    // Ids are gathered first and removed in a second loop, because removing
                    // entries while iterating keySet would throw ConcurrentModificationException.
                    Set<Long> removals = new HashSet<Long>();
                    for (Long id : backupSetScanStats.keySet()) {
                        BackupSetConfig set = sets.get(id);
                        if (set == null) {
                            removals.add(id);
                        }
                    }
                    for (Long id : removals) {
                        ScanStatsModel set = backupSetScanStats.remove(id);
                        // Detaches the dropped model's observers, so they receive no further
                        // updates from it.
                        set.removeAllObservers();
                        changed = true;
                    }
                    // Each newly configured id gets an empty model, so the registry holds every
                    // configured set before any stats arrive.
                    for (Long id : sets.keySet()) {
                        ScanStatsModel set = backupSetScanStats.get(id);
                        if (set == null) {
                            set = new ScanStatsModel(id);
                            backupSetScanStats.put(id, set);
                            changed = true;
                        }
                    }
                }
            } finally {
                if (changed) {
                    collectionModel.notifyUpdate();
                }
            }
        }
    }

    /**
     * Has no members; it exists only as a distinct observable type for the collection callback
     * below.
     */
    public static class AllScanStatsModel extends Model {
    }

    /**
     * Registered through addCollectionObserver and called for every collection notification.
     */
    public static interface IAllScanStatsModelObserver extends IModelObserver {
        public void handleModelUpdate(AllScanStatsModel model);
    }

}
