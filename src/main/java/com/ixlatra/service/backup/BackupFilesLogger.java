/*
 * Writes lines to the dedicated backup-files logger, each starting with the destination guid. It
 * logs a file backed up or removed, and free-form info or warning messages. Both event overloads
 * pass through logFile, which formats the file's id, type, path and size state.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

public class BackupFilesLogger {
    private static final Logger backupFilesLog = LoggerFactory.getCustomLogger().getBackupLogger();

    public static void info(long destinationGuid, String msg) {
        // Messages for which LangUtils.hasValue is false are not logged.
        if (LangUtils.hasValue(msg)) {
            backupFilesLog.info("" + destinationGuid + " " + msg);
        }
    }

    /**
     * A null event is ignored. The version comes from the event's file version, so the line shows
     * "deleted" or the source length.
     */
    public static void info(FileBackupDoneEvent event) {
        if (event != null) {
            final long guid = event.getBackupEntity().getTargetId();
            final IBackupFile backupFile = event.getFileVersion().getBackupFile();
            final Version version = event.getFileVersion().getVersion();
            logFile(guid, backupFile, version, event);
        }
    }

    public static void info(FileRemoveDoneEvent event) {
        if (event != null) {
            final long guid = event.getBackupEntity().getTargetId();
            final IBackupFile backupFile = event.getBackupFile();
            // Passing a null version makes logFile print "removed" instead of a size.
            final Version version = null; // null is logged as "removed"
            logFile(guid, backupFile, version, event);
        }
    }

    /**
     * Builds "guid fileId fileType path". Only for a non-directory it adds a parenthesised
     * "deleted", source length or "removed". A backup-done event with delta stats appends those
     * stats. For example, guid 42, file 7, path /a/b.txt and length 1024 give "42 7 <type>
     * /a/b.txt (1024)". A directory gets no parentheses.
     */
    private static void logFile(long guid, IBackupFile backupFile, Version version, ABackupEntityEvent event) {
        String details = null;
        if (event instanceof FileBackupDoneEvent) {
            final DeltaBlockStats st = ((FileBackupDoneEvent) event).getDeltaStats();
            if (st != null) {
                details = " " + st.toOutputString();
            }
        }
        final String msg = "" + guid + " " + backupFile.getFileId() + " " + backupFile.getFileType() + " "
                + backupFile.getSourcePath()
                + (!backupFile.isDirectory() ? " ("
                        + (version != null ? (version.isDeleted() ? "deleted" : version.getSourceLength()) : "removed") + ")" : "")
                + (details != null ? details : "");
        backupFilesLog.info(msg);
    }

    public static void warning(long destinationGuid, String msg) {
        // Same empty-message rule as info, but logged at warn level.
        if (LangUtils.hasValue(msg)) {
            backupFilesLog.warn("" + destinationGuid + " " + msg);
        }
    }

}
