/*
 * Writes restore-related lines to the dedicated restore logger, each starting with a destination
 * or target id and a space. The id-and-message overloads skip any message that LangUtils.hasValue
 * rejects. The event overloads skip null events and log the event's target id followed by the
 * backed-up file's source path.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

public class RestoreFilesLogger {

    private static final Logger restoreFilesLog = LoggerFactory.getCustomLogger().getRestoreLogger();

    public static void info(final long destinationGuid, final String msg) {
        if (LangUtils.hasValue(msg)) {
            restoreFilesLog.info("" + destinationGuid + " " + msg);
        }
    }

    public static void info(final AFileVersionEvent event) {
        if (event != null) {
            // For an event with target id 42 and source path /home/a.txt, the logged line is "42
            // /home/a.txt".
            final String msg = "" + event.getBackupEntity().getTargetId() + " "
                    + event.getFileVersion().getBackupFile().getSourcePath();
            restoreFilesLog.info(msg);
        }
    }

    public static void warning(final long destinationGuid, final String msg) {
        if (LangUtils.hasValue(msg)) {
            restoreFilesLog.warn("" + destinationGuid + " " + msg);
        }
    }

    public static void warning(final AFileVersionEvent event) {
        if (event != null) {
            final String msg = "" + event.getBackupEntity().getTargetId() + " "
                    + event.getFileVersion().getBackupFile().getSourcePath();
            restoreFilesLog.warn(msg);
        }
    }

}
