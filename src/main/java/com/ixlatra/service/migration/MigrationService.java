/*
 * Starts backup and restore migration jobs: it builds a USMT from service config and model paths
 * and runs it on a single worker thread. startJob moves the static status, guarded by
 * statusMonitor, from Stopped to BackingUp or Restoring, and UsmtWorker always sets it back to
 * Stopped, so at most one job runs at a time. After a successful backup the worker records the
 * time, adds the backup folder to the highest priority backup set, saves and rescans, then prunes
 * old output. After a restore it notifies the restore service and UI. The constructor registers
 * the scheduler with SystemWatcher and stop() removes it.
 */
package com.ixlatra.service.migration;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.IMigrationService;
import com.ixlatra.common.config.MigrationConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.migration.USMT.JobType;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MigrationService implements IMigrationService
{
    private static final Logger log = LoggerFactory.getLogger( MigrationService.class );

    /**
     * Each constant pairs a system property name with a default, and getValue reads the property
     * on every call, so a changed property is used by the next job started.
     */
    public enum Properties {

        UsmtBin("c42.user.migration.usmtBinPath", "./USMT");

        private final String name;
        private final String defaultValue;

        Properties(final String name, final String defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        public String getValue() {
            return SystemProperties.getOptional(name, defaultValue);
        }

        public String getName() {
            return name;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Returned by getFrequency when migrationFrequency has no configured value.
     */
    public static final int DEFAULT_FREQUENCY = 3;

    /**
     * Runs submitted UsmtWorker tasks one after another on one thread; startJob's status check
     * keeps it to one queued job at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final CPService app;

    private final IUsmtFactory usmtFactory;

    private final MigrationScheduler migrationScheduler;

    /**
     * Volatile so a stop() on one thread is seen by startJob on another; it is set once and never
     * cleared, so after stop() no new job starts.
     */
    private volatile boolean stopped;

    /**
     * allows synchronized access to status w/o locking MigrationService
     */
    private static final Object statusMonitor = new Object();

    /**
     * guarded by statusMonitor
     */
    private static Status status = Status.Stopped;

    public MigrationService(final CPService app) {
        this(app, new USMT.UsmtFactory());
    }

    /**
     * Package-private so a different IUsmtFactory can supply the USMT instances.
     */
    MigrationService(final CPService app, final IUsmtFactory factory) {
        this.app = app;
        this.usmtFactory = factory;
        this.migrationScheduler = new MigrationScheduler(this);
        SystemWatcher.addSystemCheck(migrationScheduler);
    }

    @Override
    public Status getStatus() {
        synchronized (statusMonitor) {
            return status;
        }
    }

    private void setStatus(final Status s) {
        synchronized (statusMonitor) {
            status = s;
        }
    }

    @Override
    public boolean backup() {
        return startJob(JobType.Backup);
    }

    @Override
    public boolean restore() {
        return startJob(JobType.Restore);
    }

    /**
     * The status check, the stopped check and the move to a busy status all happen under
     * statusMonitor, so two callers cannot both see Stopped and both submit a job; returns true
     * only when a job was submitted.
     */
    private boolean startJob(final JobType jobType) {
        boolean started = false;
        synchronized(statusMonitor) {
            // getStatus locks statusMonitor again, which is allowed because Java monitors are
            // reentrant.
            if (getStatus() == Status.Stopped) {
                if (this.isStopped()) {
                    log.warn("Cannot start {} migration job, service is stopped", jobType);
                    return false;
                }
                log.info("Starting user migration job {}", jobType);
                final MigrationConfig c = app.getConfig().migrationConfig;
                final String usmtDir = Properties.UsmtBin.getValue();
                final String configXml = app.getModel().getMigrationCoreConfigFilePath();
                final List<String> customXmls = app.getModel().getMigrationCustomConfigFilesPaths();
                final String outputDir;
                // A backup writes to a new folder named usmt_ plus the current millis under the
                // backup path; a restore uses the parent of the restore path, which is the
                // user_settings folder in the cache since getRestorePath ends in
                // user_settings/USMT.
                if (jobType == JobType.Backup) {
                    outputDir = MigrationUtils.generateBackupOutputPath();
                } else {
                    outputDir = new File(MigrationUtils.getRestorePath()).getParentFile().getAbsolutePath();
                }
                final String logDir = outputDir; // place log output of USMT in the backup/restore dir
                String customArgs = null;
                // Custom arguments come from the scan-state item for backups and the load-state
                // item for restores; with no value they stay null and USMT adds none.
                if (jobType == JobType.Backup && c.migrationCmdLineArgsScanState.hasValue()) {
                    customArgs = c.migrationCmdLineArgsScanState.getValue();
                } else if (jobType == JobType.Restore && c.migrationCmdLineArgsLoadState.hasValue()) {
                    customArgs = c.migrationCmdLineArgsLoadState.getValue();
                }
                final USMT usmt = usmtFactory.newUsmt(app, jobType, usmtDir, outputDir, logDir, configXml, customXmls, customArgs);
                // Status changes before submit, so a concurrent startJob already sees the job as
                // running.
                setStatus(jobType == JobType.Backup ? Status.BackingUp : Status.Restoring);
                worker.submit(new UsmtWorker(jobType, usmt));
                started = true;
            } else {
                log.info("User migration job already in progress; unable to start {}; currentStatus={}", jobType, status);
            }


            return started;
        }
    }

    @Override
    public int getFrequency() {
        // The configured value is returned as is, with no range check; only a missing value falls
        // back to the default.
        if (app.getConfig().migrationConfig.migrationFrequency.hasValue()) {
            return app.getConfig().migrationConfig.migrationFrequency.getValue();
        }

        return DEFAULT_FREQUENCY;
    }

    @Override
    public boolean isEnabled() {
        // Only Windows with migrationEnabled explicitly set gives a configured answer; an unset
        // item or any other OS gives false.
        if (SystemProperties.isOs(Os.Windows)) {
            final ConfigItem<Boolean> enabled = app.getConfig().migrationConfig.migrationEnabled;
            if (enabled.hasValue()) {
                return enabled.getValue();
            }
        }
        return false;
    }

    @Override
    public long getLastSuccessfulBackup() {
        // Zero stands for no recorded successful backup.
        final ConfigItem<Long> lastBackup = app.getConfig().migrationConfig.migrationLastBackupMs;
        if (lastBackup.hasValue()) {
            return lastBackup.getValue();
        }
        return 0;
    }

    /**
     * Task that actually runs the command line process
     */
    private class UsmtWorker implements Callable<USMTReturn> {

        final JobType jobType;
        final USMT usmt;

        public UsmtWorker(final JobType type, final USMT usmt) {
            this.jobType = type;
            this.usmt = usmt;
        }

        /**
         * Runs the job and its post-processing; whatever happens, the finally block resets status
         * to Stopped so the next startJob can proceed.
         */
        @Override
        public USMTReturn call() {
            USMTReturn result = null;
            try {
                if (this.jobType == JobType.Restore) {
                    app.getUI().sendMigrationImportStarted(null);
                }

                // runJob reports bad paths, unsigned binaries and launch failures as a USMTReturn
                // with code -1 rather than throwing.
                result = usmt.runJob();

                // post-processing steps, depending if we were successful or not and the JobType we ran
                if (jobType == JobType.Backup) {
                    if (result.isSuccess()) {
                        log.debug("USMT job successful, updating config and backupset; jobType={}, result={}", jobType, result);

                        final ServiceConfig config = app.getConfig();

                        // 1) update service config - migrationLastBackupMs
                        config.migrationConfig.migrationLastBackupMs.setValue(Time.getNowInMillis());

                        // 2) add migration folder to the highest priority backup set
                        final Path expectedBackupPath = new Path(new File(MigrationUtils.getBackupPath()));
                        // The added path is the parent of every usmt_ folder, so one entry covers
                        // all timestamped outputs.
                        final BackupSetConfig backupSet = config.serviceBackup.backup.backupSets.getHighestPriorityBackupSet();

                        final PathSetConfigItem pathSet = backupSet.backupPaths.pathSet;
                        final PathSet selectedPaths = pathSet.getValue();
                        // The contains check keeps the path from being added twice when earlier
                        // backups already added it.
                        if (selectedPaths.getAllSelectedPaths().contains(expectedBackupPath)) {
                            // no-op
                        } else {
                            pathSet.addPath(expectedBackupPath);
                            log.debug("Added migration path to backup set; expectedBackupPath={}", expectedBackupPath);
                        }

                        // 3) save config changes
                        app.saveConfig();

                        // 4) rescan backup sets, to pick up the change to the backup set
                        app.getBackupController().getBackupSetsManager().rescan(
                                     false, true, new Long[] { backupSet.getId() });

                        // Pruning runs only after a success, when the new folder already exists
                        // and counts toward the number of backups kept.
                        MigrationUtils.deleteOldestBackupFolder();
                    } else {
                        log.debug("USMT job failed, deleting temp dir; jobType={}, result={}, tempDir={}",
                                jobType, result, usmt.outputDir);
                        // A failed backup's whole output folder is removed so partial USMT output
                        // does not stay under the backed-up path.
                        final File file = new File(usmt.outputDir);
                        FileUtility.deleteAll(file, true, true);
                    }

                    // send migration file status message even if the job failed
                    final SystemMigrationMessages.MigrationFileStatus.Builder builder = SystemMigrationMessages.MigrationFileStatus.newBuilder();
                    // The status message carries the current time and the job outcome; when the
                    // peer is not logged in, nothing is sent.
                    builder.setTimestamp(Time.getNowInMillis());
                    builder.setSuccess(result.isSuccess());
                    if (app.getPeer().isCPCLoggedIn()) {
                        app.getPeer().getCPC().getSession().sendMessage(ProtoFactory.wrapMessage(builder.build()));
                    }
                } else if (jobType == JobType.Restore) {
                    // A null error means success; the same value goes to the restore service and
                    // the UI.
                    Enum error = null;
                    if (result.isSuccess()) {
                        log.debug("USMT job successful; jobType={}, result={}", jobType, result);
                    } else {
                        log.warn("USMT job failed; jobType={}, result={}", jobType, result);
                        error = CPErrors.Migration.IMPORT_FAILED;
                    }

                    // notify listeners
                    app.getMigrationRestoreService().setCompleted(error);
                    app.getUI().sendMigrationImportStopped(error);
                }
            } catch (final Exception e) {
                // A restore that throws still reports IMPORT_FAILED to the restore service and UI,
                // while a backup that throws is only logged.
                log.error("Failed to run the migration job successfully; jobType={}, usmt={}", jobType, usmt, e);
                if (jobType == JobType.Restore) {
                    app.getMigrationRestoreService().setCompleted(CPErrors.Migration.IMPORT_FAILED);
                    app.getUI().sendMigrationImportStopped(CPErrors.Migration.IMPORT_FAILED);
                }
            } finally {
                setStatus(Status.Stopped);
                log.info("USMT job finished; result={}", result);
            }
            // Null when an exception was thrown before runJob returned.
            return result;
        }
    }

    @Override
    public void stop() {
        stopped = true; // check this flag before running any new job on the executor
        // shutdownNow interrupts the running job; if it is in waitFor, runJob returns a -1 result.
        worker.shutdownNow();
        try {
            // Waits up to five seconds and ignores interruption; the scheduler is removed either
            // way.
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            // ignore
        }
        SystemWatcher.removeSystemCheck(migrationScheduler);
    }

    public boolean isStopped() {
        return stopped;
    }
}
