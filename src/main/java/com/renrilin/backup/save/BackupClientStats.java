/*
 * Collects client-side backup statistics for one source/target pair. It keeps a per-backup-set map
 * of FileTodoStats, created on demand and guarded by locking on the map itself. It also keeps
 * session-wide durations for reading, delta, compression and encryption, plus delta block stats,
 * remote manifest size, cache maintenance stats and, while validating, sync progress. The bulk
 * operations iterate over a copied snapshot of the map, so they never hold the map lock while
 * touching individual entries. getOverallUsageStats packages that snapshot and the session rates
 * into a BackupUsageStats, and toProgressString formats one backup set's progress for the periodic
 * log line.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.MathUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class BackupClientStats extends BackupStats {
    private static final long serialVersionUID = 969777326893923251L;
    private static final Logger log = LoggerFactory.getLogger(BackupClientStats.class);

    /**
     * Keyed by backup set id; every method that reads or changes it synchronizes on this map, so
     * entries can be added or removed from other threads while stats are being read.
     */
    private final HashMap<Long, FileTodoStats> fileTodoStats = new HashMap<Long, FileTodoStats>();

    /**
     * Only reported while validating: setValidating(false) sets it to null, and toString prints it
     * only when validating and non-null.
     */
    private SyncProgressStats syncProgressStats;
    /**
     * Set outright or grown by incrementRemoteManifestSize, and reported as the archive bytes in
     * getOverallUsageStats.
     */
    private long remoteManifestSize;
    private ArchiveMaintenanceStats cacheMaintenanceStats;

    /**
     * These duration fields are final and are reset in place by resetBackupRunStats, so references
     * handed out by the getters stay valid across backup runs.
     */
    private final Duration readDuration = new Duration();
    private final Duration deltaDuration = new Duration();
    private final Duration compressDuration = new Duration();
    private final Duration encryptDuration = new Duration();
    private final DeltaBlockStats sessionDeltaBlockStats = new DeltaBlockStats();

    public BackupClientStats(long sourceId, long targetId) {
        super(sourceId, targetId, true);
    }

    public Collection<FileTodoStats> getAllFileTodoStats() {
        synchronized (fileTodoStats) {
            // Returns a copy so callers can iterate without holding the lock, and a later put or
            // remove cannot disturb the returned collection.
            return new ArrayList<FileTodoStats>(fileTodoStats.values());
        }
    }

    /**
     * Unlike getFileTodoStats, this never creates an entry, so it tests membership without side
     * effects.
     */
    public boolean isAssignedToBackupSet(Long backupSetId) {
        synchronized (fileTodoStats) {
            return fileTodoStats.containsKey(backupSetId);
        }
    }

    // creates the stats for the backup set on first request
    public FileTodoStats getFileTodoStats(Long backupSetId) {
        // The assert only runs with assertions enabled; otherwise a null id would be stored as a
        // HashMap key like any other.
        assert backupSetId != null;

        // The lookup and the put happen under one lock, so two threads asking for the same new
        // backup set get the same instance.
        synchronized (fileTodoStats) {
            FileTodoStats ftss = fileTodoStats.get(backupSetId);
            if (ftss == null) {
                ftss = new FileTodoStats(getSourceId(), getTargetId(), backupSetId);
                fileTodoStats.put(backupSetId, ftss);
            }
            return ftss;
        }
    }

    public void removeFileTodoStats(Long backupSetId) {
        assert backupSetId != null;

        synchronized (fileTodoStats) {
            fileTodoStats.remove(backupSetId);
        }
    }

    public void clearResumeTimes() {
        // Works on a snapshot, so a backup set added while the loop runs keeps its resume time.
        for (FileTodoStats fts : getAllFileTodoStats()) {
            fts.clearResumeTime();
        }
    }

    @Override
    public void reset() {
        // Only the inherited reset runs here; the durations and delta block stats are cleared by
        // resetBackupRunStats instead.
        super.reset();
    }

    @Override
    public void resetBackupRunStats() {
        super.resetBackupRunStats();

        // Only per-run counters are cleared; per-set stats, remote manifest size and cache
        // maintenance stats keep their values.
        readDuration.reset();
        deltaDuration.reset();
        compressDuration.reset();
        encryptDuration.reset();
        sessionDeltaBlockStats.reset();
    }

    public boolean isSelectedForBackup() {
        // Returns true on the first selected set; with no backup sets at all the result is false.
        for (FileTodoStats fts : getAllFileTodoStats()) {
            if (fts.isSelectedForBackup()) {
                return true;
            }
        }
        return false;
    }

    public void clearSelectedForBackup() {
        for (FileTodoStats fts : getAllFileTodoStats()) {
            fts.setSelectedForBackup(false);
        }
    }

    @Override
    public void setValidating(boolean validating) {
        super.setValidating(validating);

        // Switching validation off drops the sync progress, so progress from a finished validation
        // is not reported later.
        if (!validating) {
            setSyncProgressStats(null);
        }
    }

    public SyncProgressStats getSyncProgressStats() {
        return syncProgressStats;
    }

    public void setSyncProgressStats(SyncProgressStats syncProgressStats) {
        this.syncProgressStats = syncProgressStats;
    }

    public long getRemoteManifestSize() {
        return remoteManifestSize;
    }

    public void setRemoteManifestSize(long remoteManifestSize) {
        this.remoteManifestSize = remoteManifestSize;
    }

    public void incrementRemoteManifestSize(long increment) {
        this.remoteManifestSize += increment;
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return cacheMaintenanceStats;
    }

    public void setCacheMaintenanceStats(ArchiveMaintenanceStats cacheMaintenanceStats) {
        this.cacheMaintenanceStats = cacheMaintenanceStats;
    }

    /**
     * The adjustment goes only to the session totals, not to the named set's FileTodoStats;
     * backupSetId only chooses which set's progress is logged.
     */
    public void adjustSessionSourceBytesCompleted(Long backupSetId, long adjustment) {
        // also adjust the overall client session total
        super.adjustSessionSourceBytesCompleted(adjustment);

        // When adjustProgress returns true, one progress line prefixed "BT:: " is logged for the
        // given set.
        boolean expired = super.adjustProgress(adjustment);
        if (expired) {
            log.info("BT:: " + toProgressString(backupSetId));
        }
    }

    public final Duration getReadDuration() {
        return readDuration;
    }

    public final Duration getDeltaDuration() {
        return deltaDuration;
    }

    public final Duration getCompressDuration() {
        return compressDuration;
    }

    public final Duration getEncryptDuration() {
        return encryptDuration;
    }

    public DeltaBlockStats getSessionDeltaBlockStats() {
        return sessionDeltaBlockStats;
    }

    public BackupUsageStats getOverallUsageStats() {
        // Defaults to no backup activity and a started backup system.
        return getOverallUsageStats(false, true);
    }

    public BackupUsageStats getOverallUsageStats(boolean backupActivity, boolean backupSystemStarted) {
        BackupUsageStats stats = new BackupUsageStats(getSourceId(), getTargetId(), backupActivity);
        // Snapshot of every set's FileTodoStats, passed on as BackupSetStats.
        Collection<BackupSetStats> todoStats = new ArrayList<BackupSetStats>(getAllFileTodoStats());
        stats.setBackupSetStats(todoStats);
        stats.setSessionSourceBytesCompleted(getSessionSourceBytesCompleted());
        stats.setSessionSendRate(getSendRateInBytesPerSec());
        stats.setSessionCompletedRate(getSessionCompletedRateInBytesPerSec());
        stats.setArchiveBytes(getRemoteManifestSize());
        stats.setBackupSystemStarted(backupSystemStarted);
        return stats;
    }

    @Override
    public String toProgressString(Long backupSetId) {
        // Uses getFileTodoStats, so formatting progress for an unknown set id also creates an
        // empty entry for it.
        FileTodoStats fts = getFileTodoStats(backupSetId);
        return super.toProgressString(
                fts.isScanning(),
                fts.getNumFilesScanned(),
                fts.getNumBytesScanned(),
                fts.getNumRemainingFilesToBackup(),
                fts.getNumRemainingSourceBytesAdjustedWithTodo(),
                fts.getEstimatedTimeRemaining(true, getSessionCompletedRateInBytesPerSec()),
                getSendRateInBytesPerSec());
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        b.append(", remoteManifestSize=").append(remoteManifestSize);
        b.append(", readDuration=").append(readDuration);
        b.append(", deltaDuration=").append(deltaDuration);
        b.append(", compressDuration=").append(compressDuration);
        b.append(", encryptDuration=").append(encryptDuration);
        b.append(", sessionDeltaBlockStats=").append(sessionDeltaBlockStats);

        if (isValidating() && syncProgressStats != null) {
            b.append(", syncProgressStats=").append(syncProgressStats);
        }
        b.append(", cacheMaintenanceStats=").append(cacheMaintenanceStats);
        b.append(", ").append(getAllFileTodoStats());
        b.append("]");
        return b.toString();
    }

    /**
     * Immutable progress snapshot of current out of total, with a flag telling whether the counts
     * are of files.
     */
    public static final class SyncProgressStats implements Serializable {

        private static final long serialVersionUID = 2741418502108530260L;

        private final boolean files;
        private final long current;
        private final long total;

        public SyncProgressStats(boolean files, long current, long total) {
            this.files = files;
            this.current = current;
            this.total = total;
        }

        public boolean isFiles() {
            return files;
        }

        public long getCurrent() {
            return current;
        }

        public long getTotal() {
            return total;
        }

        public String getPercent() {
            // For example, current 25 and total 200 give a ratio of 0.125, formatted as "12.5%".
            DecimalFormat per = new DecimalFormat("0.0%");
            return per.format(MathUtils.getRatio(current, total));
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("SyncProgressStats[");
            b.append("files=").append(files);
            b.append(", current=").append(current);
            b.append(", total=").append(total);
            b.append(" (").append(getPercent()).append(")");
            b.append("]");
            return b.toString();
        }
    }

}
