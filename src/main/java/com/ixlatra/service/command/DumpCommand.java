/*
 * Extends the common dump command with service-specific sections, all written to the log, around
 * the call to super.execute. The first argument selects the sections: "files", "env", "vss" or
 * "app". The default "all" includes files, env, app and system checks, and also writes the app
 * log, but it leaves out vss. Each dump is framed by start and end markers, with the guid and
 * version logged near the end. init must run before execute, because execute reads the service
 * instance it stores.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.annotation.NoAuthentication;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.Network;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.apache.logging.log4j.Level;

@NoAuthentication
public class DumpCommand extends com.ixlatra.common.command.DumpCommand {

    private static final Logger log = LoggerFactory.getLogger(DumpCommand.class);

    /**
     * This is set by init from the app cast to CPService, and it stays null until init has run.
     */
    private CPService app = null;

    @Override
    public void init(IBackupApp app) {
        super.init(app);
        this.app = (CPService) app;
    }

    /**
     * Runs a dump outside normal command dispatch by creating, initializing and executing a fresh
     * instance with its own CommandInfo and result. GetLogsCommand uses it to put a full dump into
     * the logs before zipping them.
     */
    public static void executeDirect(IBackupApp app, String arg) throws Exception {
        final CommandInfo ci = new CommandInfo("dump");
        final DumpCommand dump = new DumpCommand();
        dump.init(app);
        dump.execute(new CommandResult(ci, new String[] { arg }), arg);
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // With no arguments the dump covers everything. Only the first argument is read.
        final String param = args.length > 0 ? args[0] : "all";

        log.info("*********************** START DUMP " + param + " ****************************");
        log.info("CPGUID = " + app.getMyGuid());

        // For example, "ENV" leaves all false, so only the env section runs, followed by whatever
        // super.execute logs and the trailer lines.
        final boolean all = "all".equalsIgnoreCase(param);
        if (param.equalsIgnoreCase("files") || all) {
            dumpFiles();
        }
        if (param.equalsIgnoreCase("env") || all) {
            log.info("-------------- ENV --------------");
            app.getConfig().log();
            ClassPathHacker.logURLs(Level.INFO);
            SystemProperties.dumpProperties(log.getName(), Level.INFO);
            log.info("-------------- END ENV --------------");
        }
        // The VSS section runs only when asked for by name; "all" does not include it.
        if (param.equalsIgnoreCase("vss")) {
            dumpVss();
        }

        // The superclass output lands between the env/vss sections and the system checks, so
        // moving this call changes the order of sections in the log.
        super.execute(result, args);

        if (all) {
            log.info("-------------- SYSTEM CHECKS --------------");
            SystemWatcher.log();
        }

        if (param.equalsIgnoreCase("app") || all) {
            log.info("-------------- APP --------------");
            app.logIds();
            log.info("--- MODEL ---");
            app.getModel().log();
            app.getIdentityInfo().log();
            ServiceConfig config = app.getConfig();
            log.info("--- OUTBOUND BACKUP ---");
            log.info("localHostAddress=" + Network.getComputerHostAddress());
            log.info("routerIP=" + Network.getRouterIP());
            log.info("isBackupEnabled=" + app.getBackup().isBackupEnabled());
            BackupNotReadyCode backupDisabledCode = app.getBackup().getBackupNotReadyCode();
            if (backupDisabledCode != null) {
                log.info("backupDisabledCode=" + backupDisabledCode);
            }
            log.info("highBandwidthRate=" + config.serviceBackup.highBandwidthRate);
            log.info("lowBandwidthRate=" + config.serviceBackup.lowBandwidthRate);
            log.info("idleThrottleRate=" + config.serviceBackup.backup.idleThrottleRate);
            log.info("activeThrottleRate=" + config.serviceBackup.backup.activeThrottleRate);
            for (BackupSetConfig b : config.serviceBackup.backup.backupSets.values()) {
                log.info("--- BACKUP SET ---");
                log.info("backupSetId=" + b.getId());
                log.info("priority=" + b.priority);
                log.info("backupFrequency=" + b.retentionPolicy.backupFrequency);
                log.info("backupRunWindow=" + b.backupRunWindow);
                log.info("scanInterval=" + b.scanInterval);
                log.info("scanTime=" + b.scanTime);
                log.info("backupOpenFiles=" + b.backupOpenFiles);
            }
            // The security manager section is logged only for enterprise organizations that have a
            // security manager.
            OrgType orgType = config.orgType.get();
            if (orgType == OrgType.ENTERPRISE && app.getSecurityManager() != null) {
                log.info("--- SECURITY MANAGER ---");
                app.getSecurityManager().log();
            }
            log.info("-------------- END APP --------------");
        }

        log.info("CPVERSION: " + CPVersion.asString());
        log.info("CPGUID = " + app.getMyGuid());

        // The app log is written only on a full dump.
        if (all) {
            app.writeAppLog();
        }

        log.info("*********************** END DUMP " + param + " ****************************");
    }

    /**
     * Logs each entry in the working directory with its size and modification time, and goes one
     * level into the conf and lib folders only.
     */
    private void dumpFiles() {
        log.info("-------------- FILES --------------");
        final File[] files = new File(".").listFiles();
        // File.listFiles returns null when the path is not a readable directory, which is why both
        // listings are null-checked.
        if (files != null) {
            for (File f : files) {
                logFile(f);
                if (f.isDirectory()) {
                    final String name = f.getName();
                    if ("conf".equals(name) || "lib".equals(name)) {
                        final File[] children = f.listFiles();
                        if (children != null) {
                            for (File c : children) {
                                logFile(c);
                            }
                        }
                    }
                }
            }
        }
        log.info("-------------- END FILES --------------");
    }

    private void logFile(File f) {
        log.info(f + ", " + f.length() + ", " + new Date(f.lastModified()));
    }

    /**
     * This does nothing on non-Windows systems.
     */
    private void dumpVss() {
        if (!SystemProperties.isOs(Os.Windows)) {
            return;
        }

        log.info("-------------- VSS --------------");
        final String username = SystemProperties.getOptional("user.name");
        final String os = SystemProperties.getOsDetails();
        final String jvm = SystemProperties.getJvmDetails();

        try {
            // The availability result is discarded and any Throwable is ignored, so the batch
            // script below still runs.
            VolumeShadowService.getInstance().isAvailable();
        } catch (Throwable e) {
        }

        // Runs bin\vss.bat through cmd /C, passing the OS details, the JVM details and the user
        // name as arguments.
        String[] cmd = Arrays.asList("cmd", "/C", "bin\\vss.bat", os, jvm, username).toArray(new String[0]);
        try {
            StringBuilder outBuf = new StringBuilder();
            StringBuilder errBuf = new StringBuilder();
            // Standard output and standard error are captured into separate buffers, and each is
            // logged after start returns. The error block appears only when something was written
            // to it.
            SystemCommandRunner runner = new SystemCommandRunner(cmd, false).stdErr(errBuf).stdOut(outBuf);

            runner.start();

            log.info("== VSS ==\n" + outBuf.toString());
            if (errBuf.length() > 0) {
                log.info("== VSS ERROR ==\n" + errBuf.toString());
            }
        }
        catch (Throwable e) {
            // A failure to run the script is logged as a warning with the command line, and the
            // dump carries on to its end marker.
            DebugException d = new DebugException("Exception running vss dump cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }
        log.info("-------------- END VSS --------------");
    }
}
