/*
 * Exposes one computer's backup-client stats to the desktop UI as null-safe reads, for the client
 * side whose target is the computer identified by the guid. Each accessor checks the base model's
 * isEmpty and returns a neutral value (false, 0, null or an empty Duration) until setStats
 * supplies a snapshot. Per-backup-set accessors go through getFTStats, which looks up that set's
 * FileTodoStats inside the current snapshot. Session-wide values such as the completed rate come
 * straight from the snapshot. toString extends the base description with per-set pause and
 * remaining-file details and closes the bracket the base leaves open.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.Duration;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.FileTodoStats;

import java.text.MessageFormat;
import java.util.Collection;

public class BackupClientStatsModel extends BackupStatsModel<com.renrilin.backup.save.BackupClientStats> {

    public BackupClientStatsModel(long guid) {
        // Passing false marks this model as a target, so setStats asserts that the snapshot's
        // target id equals the guid.
        super(guid, false);
    }

    public FileTodoStats getFileTodoStats(long backupSetId) {
        // Null while no snapshot is held; otherwise whatever the snapshot has for that backup set.
        return !isEmpty() ? getFTStats(backupSetId) : null;
    }

    public boolean isSelectedForBackup() {
        return !isEmpty() ? stats.isSelectedForBackup() : false;
    }

    public long getRemoteManifestSize() {
        return !isEmpty() ? stats.getRemoteManifestSize() : 0;
    }

    public boolean isMaintainingCache() {
        if (!isEmpty()) {
            // Cache maintenance is tracked apart from the archive maintenance that the base
            // isMaintaining checks; missing stats count as not running.
            ArchiveMaintenanceStats s = stats.getCacheMaintenanceStats();
            return (s != null) ? s.isRunning() : false;
        } else {
            return false;
        }
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return !isEmpty() ? stats.getCacheMaintenanceStats() : null;
    }

    /**
     * Unlike the no-argument overload, which reads the snapshot-wide flag, this reads the flag
     * kept for one backup set.
     */
    public boolean isSelectedForBackup(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).isSelectedForBackup() : false;
    }

    public long getNextBackupTimestamp(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getNextBackupTimestamp() : 0;
    }

    public long getLastBackupTimestamp(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getLastBackupTimestamp() : 0;
    }

    public long getLastCompletedBackupTimestamp(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getLastCompletedBackupTimestamp() : 0;
    }

    public boolean isPaused(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).isPaused() : false;
    }

    public FileTodo getSendingFileTodo(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getSendingFileTodo() : null;
    }

    public FileTodo getAnalyzingFileTodo(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getAnalyzingFileTodo() : null;
    }

    /**
     * Combines the backup set's own remaining work with the completed rate of the whole session.
     * includeTodo is passed through unchanged to FileTodoStats. Returns 0 when empty.
     */
    public double getEstimatedTimeRemainingToSend(Long backupSetId, boolean includeTodo) {
        return !isEmpty() ? getFTStats(backupSetId).getEstimatedTimeRemaining(includeTodo,
                                                                              stats.getSessionCompletedRateInBytesPerSec()) : 0;
    }

    public long getNumRemainingFilesToBackup(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getNumRemainingFilesToBackup() : 0;
    }

    public long getNumRemainingSourceBytes(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getNumRemainingSourceBytes() : 0;
    }

    public long getNumRemainingSourceBytesAdjustedWithTodo(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getNumRemainingSourceBytesAdjustedWithTodo() : 0;
    }

    public long getNumBytesScanned(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getNumBytesScanned() : 0;
    }

    public int getNumFilesScanned(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getNumFilesScanned() : 0;
    }

    public boolean isScanning(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).isScanning() : false;
    }

    public long getNumScheduledFiles(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getNumScheduledFiles() : 0;
    }

    public long getNumScheduledBytes(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getNumScheduledBytes() : 0;
    }

    public long getNextScheduledTime(Long backupSetId) {
        return !isEmpty() ? getFTStats(backupSetId).getNextScheduledTime() : 0;
    }

    /**
     * Each Duration accessor returns a new empty Duration rather than null when no snapshot is
     * held, so callers can read it without a null check.
     */
    public Duration getReadDuration() {
        return !isEmpty() ? stats.getReadDuration() : new Duration();
    }

    public Duration getDeltaDuration() {
        return !isEmpty() ? stats.getDeltaDuration() : new Duration();
    }

    public Duration getCompressDuration() {
        return !isEmpty() ? stats.getCompressDuration() : new Duration();
    }

    public Duration getEncryptDuration() {
        return !isEmpty() ? stats.getEncryptDuration() : new Duration();
    }

    public BackupClientStats.SyncProgressStats getSyncProgressStats() {
        return !isEmpty() ? stats.getSyncProgressStats() : null;
    }

    /**
     * Shared lookup for every per-set accessor; callers check isEmpty first because stats is
     * dereferenced here.
     */
    private FileTodoStats getFTStats(Long backupSetId) {
        return stats.getFileTodoStats(backupSetId);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        if (isSelectedForBackup()) {
            buffer.append(", selectedForBackup");
        }
        // With a snapshot, this lists each backup set's pause state and remaining file count, for
        // example ", paused(7), numRemainingFilesToBackup(7)=12".
        if (!isEmpty()) {
            Collection<FileTodoStats> fileTodoStats = stats.getAllFileTodoStats();
            for (FileTodoStats ftsStats : fileTodoStats) {
                // isPaused looks the set up again by its id in the same snapshot that is being
                // iterated.
                if (isPaused(ftsStats.getBackupSetId())) {
                    buffer.append(", paused(" + ftsStats.getBackupSetId() + ")");
                }
                buffer.append(", numRemainingFilesToBackup(" + ftsStats.getBackupSetId() + ")=").append(
                        ftsStats.getNumRemainingFilesToBackup());
            }
        } else {
            // In the empty case the base printed nothing after "[ ", and only the target guid is
            // known, giving for example "(? --> 42), EMPTY".
            buffer.append(MessageFormat.format("(? --> {0}), EMPTY", getGuid()));
        }

        // Closes the bracket opened by BackupStatsModel.toString.
        buffer.append(" ]");
        return buffer.toString();
    }
}
