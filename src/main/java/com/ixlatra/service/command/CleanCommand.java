/*
 * Deletes local service state selected by one argument (app, backup, logs or all) and then stops
 * the service. execute first tears down the security manager, a set-up backup controller and the
 * peer authorization. It then derives which groups to delete and removes their files through
 * deleteFile, which logs and prints each success or failure instead of throwing. Migration paths
 * are deleted for every argument, and the service is stopped at the end even when some deletions
 * fail.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.migration.MigrationUtils;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FilenameFilter;

public class CleanCommand extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(CleanCommand.class);

    /**
     * Accepted values for the first argument, compared ignoring case.
     */
    public static interface CleanParams {
        public static final String ALL = "all";
        public static final String APP = "app";
        public static final String BACKUP = "backup";
        public static final String LOGS = "logs";
    }

    /**
     * App - the model, config, login key, identity info and cache
     * Backup - the manifest and cache
     * Log - the logs
     * all - all of the above
     * none - app, or all in a dev environment
     *
     * @param result
     * @param args
     * @throws Exception
     */
    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        // Only the first argument matters; any extra arguments are ignored.
        final String param = args.length > 0 ? args[0] : null;

        // Teardown runs for every argument, even an unrecognised one, before anything is deleted.
        app.tearDownSecurityManager();
        if (app.getBackupController() != null && app.getBackupController().isSetUp()) {
            app.getBackupController().tearDown();
        }
        if (app.getPeer() != null) {
            app.getPeer().deauthorize();
        }

        final ServiceConfig config = app.getConfig();

        String lParam;
        // A missing or empty argument defaults to all in a dev environment and to app otherwise.
        if (!LangUtils.hasValue(param)) {
            if (SystemProperties.isDevEnv()) {
                lParam = CleanParams.ALL;
            } else {
                lParam = CleanParams.APP;
            }
        } else {
            lParam = param;
        }

        // An unrecognised value such as "foo" leaves all four flags false, so only the migration
        // paths are deleted before the service stops.
        final boolean backup = CleanParams.BACKUP.equalsIgnoreCase(lParam);
        final boolean all = CleanParams.ALL.equalsIgnoreCase(lParam);
        // all implies app and logs. Under all, the manifest is removed only in a dev environment,
        // while the cache is removed through the app flag.
        final boolean lApp = CleanParams.APP.equalsIgnoreCase(lParam) || all;
        final boolean logs = CleanParams.LOGS.equalsIgnoreCase(lParam) || all;

        if (lApp) {
            // clean receives true only for all, so identity cleanup differs between app and all.
            app.getIdentityInfo().clean(all);
        }
        if (lApp) {
            deleteFile(CpsFolders.getLoginKeyFile());
        }

        if (lApp) {
            app.getModel().delete();
        }

        if (lApp) {
            deleteFile(CpsFolders.getFileCopierFile());
        }
        if (lApp) {
            deleteFile(config.getConfigXmlFile());
        }
        if (lApp) {
            app.configureStartMenu(false);
        }

        if (lApp) {
            final BackupController bc = app.getBackupController();
            if (bc != null) {
                bc.getBackupSetsManager().resetScanStats();
            }
        }
        if (lApp) {
            deleteFile(CpsFolders.getSystemVarsFile());
        }

        if (lApp) {
            final File customFile = new File(CpsFolders.getCustomParent(CPService.getAppBaseName()), "~custom");
            deleteFile(customFile);
        }

        if (logs) {
            final String filename = CpsFolders.getLogFolder();
            final File[] files = new File(filename).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    // indexOf greater than 0 accepts names containing ".log" after the first
                    // character, e.g. app.log and app.log.1, but not a name that starts with
                    // ".log".
                    return name.indexOf(".log") > 0;
                }
            });
            // listFiles returns null when the folder is missing or unreadable, and no logs are
            // deleted then.
            if (files != null) {
                for (final File file : files) {
                    deleteFile(file);
                }
            }
        }

        // Deleting the manifest needs backup, or all in a dev environment; all outside a dev
        // environment keeps the manifest.
        if (backup || (all && SystemProperties.isDevEnv())) {
            deleteFile(config.serviceBackup.backup.manifestPath.getValue());
        }

        // remove the cache when cleaning the backup or the app
        if (backup || lApp) {
            deleteFile(config.serviceBackup.backup.cachePath.getValue());
        }

        // These two deletions run for every argument value, including unrecognised ones.
        deleteFile(new File(MigrationUtils.getConfFilesPath()));
        deleteFile(new File(MigrationUtils.getBackupPath()));

        log.info("Exiting via service command");
        CPService.cleaning();
        CPService.stop();
    }

    /**
     * Null or empty paths, such as an unset manifest path, are skipped without any log line.
     */
    private void deleteFile(final String filename) {
        if (LangUtils.hasValue(filename)) {
            deleteFile(new File(filename));
        }
    }

    protected void deleteFile(final File file) {
        boolean deleted = false;
        try {
            // An exception here is logged and counted as a failure, so one bad path does not stop
            // the rest of the clean.
            deleted = FileUtility.deleteAll(file);
        } catch (final Exception e) {
            log.warn("" + e.getMessage(), e);
        }
        // Each result is written both to the log and to standard output.
        if (deleted) {
            log.info("DELETED file=" + file);
            System.out.println("DELETED file=" + file);
        } else {
            log.warn("FAILED to delete file=" + file);
            System.out.println("FAILED to delete file=" + file);
        }
    }

}
