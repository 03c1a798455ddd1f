/*
 * Deletes a backup manifest directory, either removing it outright or renaming it aside under a
 * soft-delete code. Every removal path ends in the three-argument removeManifest. That method
 * first requires the absolute path to end in a separator followed by digits, then requires the
 * directory to exist, and only then chooses between softDelete and FileUtility.deleteAll.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.io.File;
import java.util.regex.Pattern;

public class ManifestRemoval {
    private static final Logger log = LoggerFactory.getLogger(ManifestRemoval.class);
    /**
     * Matches a slash followed by one or more digits at the very end of the path, so "/backups/42"
     * passes while "/backups/42a" and "/backups" are rejected.
     */
    public static final Pattern VALID_ARCHIVE_SUFFIX = Pattern.compile("/\\d+?$");

    public static void removeManifest(String manifestPath, boolean softDelete, boolean logNonExistence) {
        // True maps to the DELETED code and false maps to null, which makes the callee delete the
        // directory outright instead of renaming it.
        SoftDeleteCode softDeleteCode = softDelete ? SoftDeleteCode.DELETED : null;
        removeManifest(manifestPath, softDeleteCode, logNonExistence);
    }

    public static void removeManifest(String manifestPath, boolean softDelete, SoftDeleteCode softDeleteCode,
        boolean logNonExistence) {
        // When softDelete is false the supplied code is ignored, and the null passed on forces a
        // hard delete.
        SoftDeleteCode code = null;
        if (softDelete) {
            code = softDeleteCode;
        }
        removeManifest(manifestPath, code, logNonExistence);
    }

    public static void removeManifest(String manifestPath, SoftDeleteCode softDeleteCode, boolean logNonExistence) {
        File manifestDir = new File(manifestPath).getAbsoluteFile();

        // The pattern is tested against the absolute path after FileUtility.fixSeparators, so a
        // relative manifestPath is judged by its fully resolved path.
        if (!VALID_ARCHIVE_SUFFIX.matcher(FileUtility.fixSeparators(manifestDir.getAbsolutePath())).find()) {
            log.warn("Could not remove computer backup directory. It doesn't match our path format: " + manifestDir);
            return;
        }
        if (!manifestDir.exists()) {
            if (logNonExistence) {
                log.warn("Could not remove computer backup directory.  It doesn't exist: " + manifestDir);
            }
            return;
        }
        // A non-null code means rename rather than delete; a failed deleteAll is only logged and
        // is not reported to the caller.
        if (softDeleteCode != null) {
            softDelete(manifestDir, softDeleteCode);
        } else if (FileUtility.deleteAll(manifestDir)) {
            log.info("Deleted backup directory: " + manifestDir);
        } else {
            log.warn("Could not delete backup directory: " + manifestDir);
        }
    }

    protected static void softDelete(File manifestDir, SoftDeleteCode softDeleteCode) {
        // See if the manifest dir still exists.
        if (!manifestDir.exists()) {
            return;
        }
        File softDeleteDir = null;
        // KEY: Look for the first non-existent filename
        int count = 0;
        long startTs = Time.getNowInMillis();
        do {
            softDeleteDir = new File(manifestDir + "." + softDeleteCode + "." + startTs);
            count++;
            startTs += 1;

            // Guard against looping forever if no free name turns up.
            if (count > 100) {
                // Exactly 100 candidates are checked for existence; building the 101st throws here
                // instead.
                throw new RuntimeException("Failed to get a soft delete dir! count=" + count + ", manifestDir="
                    + manifestDir + ", softDeleteCode=" + softDeleteCode);
            }
        } while (softDeleteDir.exists());

        // If ensurePath reports failure, the manifest directory is left where it is and only a
        // warning is logged.
        if (!FileUtility.ensurePath(softDeleteDir)) {
            log.warn("Cannot move backup directory.  Failed to ensure soft delete dir: " + softDeleteDir);
            return;
        }

        if (manifestDir.renameTo(softDeleteDir)) {
            log.info("Moved files from " + manifestDir + " to " + softDeleteDir);
        } else {
            log.warn("Backup directory move failed. Attemped to move from " + manifestDir + " to " + softDeleteDir);
        }
    }

    public static void main(String args[]) {
        // "testmanifest" resolves against the working directory, and its last segment has no
        // digits, so the suffix check rejects it and only the format warning is logged.
        removeManifest("testmanifest", SoftDeleteCode.DELETED, false);
    }
}
