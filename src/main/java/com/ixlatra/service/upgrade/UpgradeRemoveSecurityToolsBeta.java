/*
 * Cleans up three data directories on Windows and macOS installs and drops one of them from a
 * backup set's selected paths. isAlreadyApplied treats the step as done when its upgrade flag is
 * set, in a development environment, or on any other OS. run works out the per-OS processed-events
 * location and derives the raw-events and rules directories under the backup manifest path. It
 * deletes each directory in its own try, so one failure does not stop the others.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Removes the leftovers of the Security Tools beta: stops backing up the processed events
 * directory and deletes it along with the raw events directory and yara rules directory.
 */
public class UpgradeRemoveSecurityToolsBeta implements IUpgrade {

    private static final String NAME = UpgradeRemoveSecurityToolsBeta.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(UpgradeRemoveSecurityToolsBeta.class);

    @Override
    public boolean isAlreadyApplied(CPService app) {
        boolean isSupportedOs = SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Macintosh);
        boolean applied = app.getModel().isUpgradeFlag(NAME) || SystemProperties.isDevEnv() || !isSupportedOs;

        log.info("{}:: isAlreadyApplied - applied={}", NAME, applied);
        return applied;
    }

    @Override
    public boolean run(CPService app) {
        try {
            log.info("{}:: Removing Security Tools beta (if installed)", NAME);

            String processedEventsDirectory = getProcessedEventsDirectory();
            // Both directories sit directly under the configured manifest path, so they are
            // removed even when there is no processed-events location.
            String rawEventsDirectory = Paths.get(app.getConfig().serviceBackup.backup.manifestPath.getValue(), ".rawevents").toString();
            String yaraRulesDirectory = Paths.get(app.getConfig().serviceBackup.backup.manifestPath.getValue(), ".yararules").toString();

            // Null only on an OS other than Windows or macOS, which isAlreadyApplied already
            // excludes, so this branch is normally taken.
            if (processedEventsDirectory != null) {
                // Remove the processed events directory from being backed up
                BackupSetConfig backupSet = app.getConfig().serviceBackup.backup.backupSets.get(1L);
                PathSet pathSet = backupSet.backupPaths.pathSet.getValue();
                // The path set is edited on a clone and stored back with setValue. The config
                // value is replaced, and the config saved, only when a path was actually removed.
                PathSet clonedPathSet = (PathSet) pathSet.clone();

                Path processedEventsPath = new Path(new File(processedEventsDirectory).getAbsolutePath(), true);
                boolean removedDetectionPath = clonedPathSet.removePath(processedEventsPath);
                if (removedDetectionPath) {
                    backupSet.backupPaths.pathSet.setValue(clonedPathSet);
                    app.saveConfig();
                }

                // Also delete the processed events directory
                try {
                    // Commons IO deleteDirectory removes the directory with its contents and does
                    // nothing if it does not exist. A failure here is logged, and the raw-events
                    // and rules deletions still run.
                    FileUtils.deleteDirectory(new File(processedEventsDirectory));
                } catch (IOException e) {
                    log.warn("Failed to delete processedEventsDirectory ({})", processedEventsDirectory, e);
                }
            }

            try {
                FileUtils.deleteDirectory(new File(rawEventsDirectory));
            } catch (IOException e) {
                log.warn("Failed to delete raw events directory ({})", rawEventsDirectory, e);
            }

            try {
                FileUtils.deleteDirectory(new File(yaraRulesDirectory));
            } catch (IOException e) {
                log.warn("Failed to delete Yara rules directory ({})", yaraRulesDirectory, e);
            }

            // Reached whether or not the deletions succeeded, so a failed deletion is not retried
            // once the flag is saved.
            app.getModel().addUpgradeFlag(NAME);
            app.getModel().save();
            log.info("{}:: DONE Applying.", NAME);
        } catch (Throwable e) {
            log.warn("{}:: Unable to remove Security Tools beta", NAME, e);
        }
        return false;
    }

    /**
     * On Windows the result is .processedevents inside a named folder of the common data location.
     * On macOS it is .processedevents inside a folder under /Library, prefixed with user.home when
     * not a root install, so home /Users/a yields a path starting /Users/a/Library. Any other OS
     * logs a warning and returns null.
     */
    private String getProcessedEventsDirectory() {
        String processedEventsDirectory;
        Os os = SystemProperties.getOs();
        if (os == Os.Windows) {
            processedEventsDirectory = Paths.get(ClientCommonFolders.getCommonData("Code42"), ".processedevents").toString();
        } else if (os == Os.Macintosh) {
            processedEventsDirectory = "/Library/Code42";
            if (!SystemProperties.isRootInstall()) {
                processedEventsDirectory = System.getProperty("user.home") + processedEventsDirectory;
            }
            processedEventsDirectory = Paths.get(processedEventsDirectory, ".processedevents").toString();
        } else {
            log.warn("Unsupported os ({})", os);
            processedEventsDirectory = null;
        }

        return processedEventsDirectory;
    }
}
