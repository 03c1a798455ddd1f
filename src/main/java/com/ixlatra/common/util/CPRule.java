package com.ixlatra.common.util;

import com.ixlatra.common.IComputer;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.Date;

public abstract class CPRule {
    private static final Logger log = LoggerFactory.getLogger(CPRule.class);

    // computer
    public static final int COMPUTER_NAME_MAX_LENGTH = 30;

    // backup sets
    public static final int MIN_VERSIONS = 1;
    public static final int MAX_VERSIONS = 99;

    // bandwidth limit
    public static final int MAX_BANDWIDTH_LIMIT_IN_KBITS = 9999999;
    /**
     * Rates below 10240 bytes per second fail isRateValid.
     */
    private static final long MINIMUM_BYTES_PER_SEC_LOW = 10240L; // 10 KB

    // password
    public static final int PASSWORD_MAX_LENGTH = 128; // Well beyond what you'd want to type in

    // msg buffer size in KB
    public static final int MIN_MSG_BUFFER_KB = 1;
    public static final int MAX_MSG_BUFFER_KB = 99999;

    // archive password
    public static final int MIN_ARCHIVE_PASSWORD_LENGTH = 8;

    public enum CPCLicenseState {
        ACTIVE_SUBSCRIPTION,
        ACTIVE_FREE_TRIAL,
        EXPIRED_SUBSCRIPTION,
        EXPIRED_FREE_TRIAL
    }

    public enum BackupStatus{
        SEVERE, WARNING, SAFE
    }

    public static boolean isRateValid(double rate) {
        return (rate >= MINIMUM_BYTES_PER_SEC_LOW);
    }

    public static boolean isErrorDisconnectCode(IComputer.DisconnectedCode dcode) {
        if (dcode == null) {
            return false;
        }
        // Only version mismatch and not-authorized codes count as errors. Null and every other
        // code do not.
        return dcode.equals(IComputer.DisconnectedCode.NEW_VERSION) || dcode.equals(IComputer.DisconnectedCode.OLD_VERSION)
                || dcode.equals(IComputer.DisconnectedCode.NOT_AUTHORIZED);
    }

    public static boolean hasBackupStarted(FileTodoStats fts) {
        if (fts == null) {
            return false;
        }
        // Being selected for backup counts as started even at a zero completion ratio.
        return (fts.getCompletionRatio() > 0 || fts.isSelectedForBackup());
    }

    public static long getBackupTotalSize(ScanStats ss, boolean scanning) {
        return (ss != null && !scanning) ? ss.getTotalSize() : 0;
    }

    /**
     * Zero while either side scans or before backup starts. Otherwise it is the source total minus
     * remaining bytes, floored at 0.
     */
    public static long getBackupCompletedSize(ScanStats ss, FileTodoStats fts) {
        if (ss == null || fts == null) {
            return 0;
        }
        long completed = 0;
        boolean scanning = ss.isScanning();
        boolean scanningDestination = fts.isScanning();
        boolean backupStarted = hasBackupStarted(fts);
        if (!scanning && !scanningDestination && backupStarted) {
            // 10 GB total with 3 GB remaining gives 7 GB.
            completed = ss.getTotalSize() - fts.getNumRemainingSourceBytesAdjustedWithTodo();
            if (completed < 0) {
                // This is not quite accurate, but it's very efficient as compared to scanning source for the percentage including files selected for backup.
                // We do not scan the full source out everytime this method is called (very bad performance), so this will occasionally come out negative.
                // We ensure it never returns negative.
                completed = 0;
            }
        }
        return completed;
    }

    /**
     * Same rules as getBackupCompletedSize, counted in files.
     */
    public static long getBackupCompletedFiles(ScanStats ss, FileTodoStats fts) {
        if (ss == null || fts == null) {
            return 0;
        }
        long completed = 0;
        boolean scanning = ss.isScanning();
        boolean scanningDestination = fts.isScanning();
        boolean backupStarted = hasBackupStarted(fts);
        if (ss != null && !scanning && !scanningDestination && backupStarted) {
            completed = ss.getTotalFiles() - fts.getNumRemainingFilesToBackup();
            if (completed < 0) {
                // This is not quite accurate, but it's very efficient as compared to scanning source for the percentage including files selected for backup.
                // We do not scan the full source out everytime this method is called (very bad performance), so this will occasionally come out negative.
                // We ensure it never returns negative.
                completed = 0;
            }
        }
        return completed;
    }

    /**
     * A null license counts as an expired trial. A non-trial license with no expire date falls
     * through to the trial checks and ends as EXPIRED_FREE_TRIAL.
     */
    public static CPCLicenseState getCPCLicenseState(ILicense license) {
        if (license == null) {
            return CPCLicenseState.EXPIRED_FREE_TRIAL;
        }
        // The cast requires a CPLicense. With assertions off, any other type throws
        // ClassCastException.
        assert license instanceof CPLicense : "All licenses should be a CPLicense.";
        CPLicense lic = (CPLicense) license;

        if (!lic.isTrial() && lic.getExpireDate() != null) {
            if (!lic.isExpired()) {
                assert (lic.getExpireDate() != null);
                if (lic.getExpireDate() == null) {
                    lic.setExpireDate(new Date().getTime() + 86400000L);
                }
                return CPCLicenseState.ACTIVE_SUBSCRIPTION;
            }
            return CPCLicenseState.EXPIRED_SUBSCRIPTION;
        }

        if (lic.isTrial() && !lic.isExpired()) {
            assert (lic.getExpireDate() != null);
            if (lic.getExpireDate() == null) {
                // fall back to an expire date one day from now
                lic.setExpireDate(new Date().getTime() + 86400000L);
            }
            return CPCLicenseState.ACTIVE_FREE_TRIAL;
        }
        return CPCLicenseState.EXPIRED_FREE_TRIAL;
    }

    /**
     * Returns the number of files that remain to be backed up.
     *
     * @param ss
     * @param fts
     * @param includeScheduled
     * @return
     */
    public static long getRemainingFilesToBackup(ScanStats ss, FileTodoStats fts, boolean includeScheduled) {
        // Without fts every scanned file counts as remaining. The cap at the scanned total applies
        // before scheduled files are added, so with includeScheduled the result can exceed it.
        if (ss == null) {
            return 0;
        }
        long remainingFiles = (fts != null) ? fts.getNumRemainingFilesToBackup() : ss.getTotalFiles();
        if (remainingFiles > ss.getTotalFiles()) {
            // Just in case we derive a remaining files larger than the total files. This is pretty fuzzy logic.
            remainingFiles = ss.getTotalFiles();
        }
        if (includeScheduled) {
            remainingFiles += (fts != null) ? fts.getNumScheduledFiles() : 0;
        }
        return remainingFiles;
    }

    /**
     * window must not be null. Always-run windows and scan intervals under one day pass. Otherwise
     * scanTime, as "HH:mm", must fall inside the window, and an unparseable time logs a warning
     * and gives false.
     */
    public static boolean isScanTimeWithinBackupSchedule(RunWindow window, Long scanInterval, String scanTime) {
        if (window.isAlwaysRun() || ((scanInterval != null) && (scanInterval < 86400000L))) {
            // We do run when it is set to always run or we scan multiple times per day.
            return true;
        }
        try {
            Date d = Time.parseDateFromString("HH:mm", scanTime);
            return window.withinStartAndEndTime(d);
        } catch (ParseException e) {
            log.warn("Exception parsing run window scanTime=" + scanTime + ", " + e);
            return false;
        }
    }
}
