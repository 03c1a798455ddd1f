package com.ixlatra.common.util;

import com.ixlatra.common.Computer;
import com.ixlatra.common.OrgType;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.utils.Time;

import java.util.Collection;

public abstract class CPClientRule extends CPRule {

    /**
     * Returns SAFE unless the computer is a disconnected, idle, incomplete backup target that has
     * backed up before. Only then is it graded by minutes since the last backup. With warning 60
     * and severe 1440, a backup 90 minutes ago gives WARNING.
     */
    public static BackupStatus getComputerBackupStatus(Computer computer, BackupSetConfig set, ScanStats ss, FileTodoStats fts, ILicense license, int warningInMinutes,
                                                       int severeInMinutes) {
        boolean scanning = ss != null ? ss.isScanning() : false;
        boolean complete = isBackupComplete(fts, ss, false);
        boolean connected = computer != null && computer.isConnected();
        boolean target = isTarget(computer, set, license);

        boolean selectedForBackup = fts != null && fts.isSelectedForBackup();

        long lastBackupTime = fts != null ? fts.getLastBackupTimestamp() : -1;
        // When fts is null this is computed from -1, but the guard below returns SAFE before it is
        // used.
        int minutes = (int) ((Time.getNowInMillis() - lastBackupTime) / Time.MINUTE);

        // do not alter scanning clients, connected clients, non-target clients or clients that never backed up
        // do not alter selectedForBackup clients
        if (computer == null || fts == null || scanning || connected || selectedForBackup || !target || lastBackupTime < 1 || complete) {
            return BackupStatus.SAFE;
        }
        if (minutes < warningInMinutes) {
            return BackupStatus.SAFE;
        } else if (minutes < severeInMinutes) {
            return BackupStatus.WARNING;
        } else {
            return BackupStatus.SEVERE;
        }
    }

    /**
     * Returns 0 while either side is scanning and 1.0 when complete. Otherwise it returns
     * completed over total, within 0..1.
     */
    public static double getBackupCompletedRatio(ScanStats ss, FileTodoStats fts) {
        if (ss == null || fts == null) {
            return 0.0;
        }

        boolean scanning = ss.isScanning();
        if (scanning) {
            return 0;
        }
        boolean scanningDestination = fts.isScanning();
        if (scanningDestination) {
            return 0;
        }

        if (isBackupComplete(fts, ss, false)) {
            return 1.0;
        }

        // scanning is false at this point, so this is the scanned source total.
        double totalSize = getBackupTotalSize(ss, scanning);
        double completedSize = getBackupCompletedSize(ss, fts);
        if (totalSize < completedSize) {
            // This is not quite accurate, but it's very efficient as compared to scanning source for the percentage.
            // We do not scan the full source out everytime this method is called. This will only replace totalSize
            // when totalSize is far below what it could potentially be. Once all the new files have been backed up
            // the complete ratio will then change to a truth value and will be accurate.
            totalSize = completedSize;
        }

        // Any positive ratio is raised to at least 0.0001. 1 KB done of 100 GB would be about 1e-8
        // and shows as 0.01% through getPercent instead of 0.00%.
        double result = (totalSize > 0) ? completedSize / totalSize : 0.0;
        if (result < 0.0001 && result > 0) {
            // round up to prevent 0 percent
            result = 0.0001;
        }
        return result;
    }

    /**
     * Able to backup to destination if the set targets it and the license allows backup; a CPC destination also
     * requires the hosted permission.
     */
    private static boolean isTarget(Computer destination, BackupSetConfig set, ILicense license) {
        if (destination == null || set == null || !set.isDestination(destination.getGuid()) || license == null) {
            return false;
        }

        boolean noBackup = !license.isAuthorized(C42PermissionBackup.Backup.BACKUP);
        if (noBackup) {
            // not targeted for backup
            return false;
        }
        if (destination.isCpc()) {
            return license.isAuthorized(C42PermissionBackup.Backup.HOSTED);
        }
        return true;
    }

    public static boolean isBackupComplete(BackupClientStats stats, Collection<ScanStats> allScanStats, boolean includeScheduled) {
        // Try each of the source points to see if they work against the destinations.
        for (ScanStats scanStats : allScanStats) {
            Collection<FileTodoStats> allFileTodoStats = stats.getAllFileTodoStats();
            for (FileTodoStats fts : allFileTodoStats) {
                boolean complete = isBackupComplete(fts, scanStats, includeScheduled);
                if (complete) {
                    // One of the source points works with one of the file todo.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Complete needs both scans finished, at least one file scanned, no remaining files and a
     * started backup. With includeScheduled, scheduled files also count as remaining.
     */
    public static boolean isBackupComplete(FileTodoStats fts, ScanStats ss, boolean includeScheduled) {
        if (fts == null || ss == null) {
            return false;
        }
        boolean scanning = ss.isScanning();
        if (scanning) {
            return false;
        }
        int numFilesScanned = fts.getNumFilesScanned();
        if (numFilesScanned == 0) {
            return false;
        }
        boolean scanningDestination = fts.isScanning();
        if (scanningDestination) {
            return false;
        }
        int remainingFiles = fts.getNumRemainingFilesToBackup();
        if (includeScheduled) {
            remainingFiles += fts.getNumScheduledFiles();
        }
        boolean backupStarted = CPRule.hasBackupStarted(fts);
        return (remainingFiles == 0) && backupStarted;
    }

    /**
     * The earliest next backup across all destinations, skipping -1 values. Returns -1 if none is
     * known.
     */
    public static long getNextOverallBackup(BackupClientStats stats, ILicense lic) {
        long next = -1;
        for (FileTodoStats fts : stats.getAllFileTodoStats()) {
            long tmp = getNextBackup(fts, lic);
            if (tmp != -1) {
                if (next == -1) {
                    next = tmp;
                } else {
                    if (tmp < next) {
                        next = tmp;
                    }
                }
            }
        }
        return next;
    }

    /**
     * Returns -1 for null input or when neither time is in the future. With realtime permission,
     * the normal time counts only while files remain to back up.
     */
    public static long getNextBackup(FileTodoStats fts, ILicense lic) {
        if (fts == null || lic == null) {
            return -1;
        }

        long now = System.currentTimeMillis();
        boolean realtime = lic.isAuthorized(C42PermissionBackup.Backup.REALTIME);
        long nextBackupTimestamp = fts.getNextBackupTimestamp();
        int numTodos = fts.getNumRemainingFilesToBackup();
        if (nextBackupTimestamp > now && (!realtime || numTodos > 0)) {
            // this path is on normal backup to destination
            return nextBackupTimestamp;
        }
        long nextScheduledTime = fts.getNextScheduledTime();
        int numScheduledTodos = fts.getNumScheduledFiles();
        if (nextScheduledTime > now && numScheduledTodos > 0) {
            // this path is on scheduled backup to destination
            return (nextBackupTimestamp > nextScheduledTime) ? nextBackupTimestamp : nextScheduledTime;
        }
        return -1;
    }

    /**
     * Compact is offered only after a backup, with a nonzero manifest size, and with no
     * maintenance running and no reduce in progress. With no maintenance stats yet it is allowed.
     */
    public static boolean isCompactMaintenanceAvailable(BackupStats stats) {
        if (stats == null) {
            return false;
        }

        boolean lastBackupExists = stats.getLastBackupTimestamp() > 0;
        if (!lastBackupExists) {
            return false;
        }
        // For a backup target the remote manifest size counts, and stats must then be a
        // BackupClientStats.
        long manifestSize = stats.isBackupTarget() ? ((BackupClientStats) stats).getRemoteManifestSize() : stats.getManifestSize();
        boolean sizeExists = manifestSize > 0;
        if (!sizeExists) {
            return false;
        }
        ArchiveMaintenanceStats mstats = stats.getArchiveMaintenanceStats();
        if (mstats == null) {
            return true;
        }
        if (mstats.isRunning()) {
            return false;
        }
        if (stats.isBackupTarget()) {
            ArchiveMaintenanceStats cstats = ((BackupClientStats) stats).getCacheMaintenanceStats();
            if (cstats != null && cstats.isRunning()) {
                return false;
            }
        }
        BackupArchiveProperties.ReduceState rstats = mstats.getReduceState();
        // Any reduce state other than OFF blocks compact. A null state is treated like OFF.
        if (rstats != null && !BackupArchiveProperties.ReduceState.OFF.equals(rstats)) {
            return false;
        }
        return true;
    }

    public static boolean isShowDestinationAddress(Computer computer, OrgType orgType) {
        if (computer == null || orgType == null) {
            return false;
        }
        if (computer.isChild()) {
            // child nodes don't have addresses
            return false;
        }
        if (computer.isCpc() && OrgType.ENTERPRISE != orgType) {
            // CPC nodes are only shown for enterprise orgs
            return false;
        }
        return true;
    }
}
