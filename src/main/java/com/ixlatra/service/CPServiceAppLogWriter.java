/*
 * Builds a plain-text diagnostic report of the running service into the inherited builder. It
 * writes the environment and paths first, then the license, social-network users, computers and
 * fallbacks, outbound and inbound backup state, system resources and the full config. writeDetails
 * drives the whole report. The computer and user helpers each append one entry without a trailing
 * newline, so their callers append NEWLINE themselves. getConfManifestPath resolves a manifest
 * location through the computer, user and service config levels. While the application is still
 * starting, only the environment block is written.
 */
package com.ixlatra.service;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.net.Network;
import com.renrilin.os.DiskSpace;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CPServiceAppLogWriter extends AppLogWriter {

    /**
     * Source of the config, model, backup controller, identities and start arguments, all read
     * fresh on every call to writeDetails.
     */
    private final CPService app;

    public CPServiceAppLogWriter(CPService app) {
        this.app = app;
    }

    /**
     * Returns the log folder path whether the report stops early during startup or runs to the
     * end.
     */
    @Override
    protected String writeDetails() throws Exception {
        // b is only a short alias of the inherited builder, so appends through b and through
        // builder go into the same buffer in order.
        StringBuilder b = builder;

        // The current time is captured once so that both license expiry durations below are
        // measured from the same instant.
        long NOW = Time.getNowInMillis();
        ServiceConfig conf = app.getConfig();
        BackupConfig bc = conf.serviceBackup.backup;
        IdentityInfo appguid = app.getIdentityInfo();

        String os = SystemProperties.getOsDetails();
        String jvm = SystemProperties.getJvmDetails();
        // Produces text of the form "<identity> from <origin>", using the identity object's own
        // string form.
        String guid = String.format("%s from %s", appguid, appguid.getOrigin());

        String logPath = CpsFolders.getLogFolder();
        ClassLoader sysloader = ClassLoader.getSystemClassLoader();
        // When the system loader is a URLClassLoader its URL list is printed. Otherwise the loader
        // gives no URLs, so the java.class.path property is used instead.
        String classPath = sysloader instanceof URLClassLoader
                ? Arrays.toString(((URLClassLoader) sysloader).getURLs()) : System.getProperty("java.class.path");

        {
            b.append(LINE);
            line("DateTime    ", new Date());
            line("OS          ", os);
            line("JVM         ", jvm);
            line("Locale      ", Locale.getDefault().getDisplayName(Locale.ENGLISH) + ", " + System.getProperty("user.timezone"));
            line("User        ", System.getProperty("user.name") + ", " + System.getProperty("user.home"));
            b.append(NEWLINE);

            line("Application ", CPService.getAppBaseName());
            line("CPVERSION   ", CPVersion.asString());
            line("CPGUID      ", guid);
            line("OrgType     ", conf.orgType.get());
            line("WorkingDir  ", System.getProperty("user.dir"));
            line("LogDir      ", logPath);
            String dataDir = new File(conf.getConfPath()).getAbsolutePath();
            line("AppDataDir  ", dataDir);
            String cachePath = bc.cachePath.getValue();
            line("CacheDir    ", cachePath);
            String archiveDir = bc.manifestPath.getValue();
            line("ArchiveDir  ", archiveDir);
            // If the runtime management bean can't be obtained, the JavaOptions line is simply
            // left out and the rest of the report continues.
            try {
                RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
                List<String> arguments = runtimeMxBean.getInputArguments();
                line("JavaOptions ", arguments);
            } catch (Throwable e) {
                // fortunately we can live without this
            }
            // Missing start arguments are logged as an empty value rather than the text "null".
            String startArgs = app.getStartArgs() != null ? Arrays.toString(app.getStartArgs()) : "";
            line("Args        ", startArgs);
            line("LibraryPath ", System.getProperty("java.library.path"));
            line("ClassPath   ", classPath);
        }

        // During startup the report ends here, after the environment block; nothing from the
        // license section onward is written.
        if (app.isStarting()) {
            return logPath;
        }

        // Only on Macintosh does the report include the model's bundled flag.
        if (SystemProperties.isOs(Os.Macintosh)) {
            line("Bundled     ", app.getModel().isFixedInfoPlist());
        }

        ServiceModel model = app.getModel();
        BackupController backup = app.getBackupController();

        header("LICENSE", true);
        {
            line("ServiceModel.authorized        ", model.isAuthorized());
            // License details appear only for an authorized model. Consumer orgs get the extra
            // name, key, product and expiry lines; every authorized org gets the final full
            // license line.
            if (model.isAuthorized()) {
                line("ServiceModel.authRules         ", model.getAuthRules());
                if (conf.orgType.isConsumer()) {
                    // The cast relies on a consumer model's license being a CPLicense.
                    CPLicense license = (CPLicense) model.getLicense();
                    line("ServiceModel.license.name   ", license.getName());
                    line("ServiceModel.license.key       ", license.getKey());
                    // Product and expiry lines are written only when the social network holds at
                    // least one entry.
                    if (!model.getSocial().isEmpty()) {
                        line("ServiceModel.cpcLicense.product", license.getType());
                        if (license.getExpireDate() != null) {
                            final String date = CPFormatter.formatDate(new Date(license.getExpireDate()));
                            String duration = "";
                            // The subtraction order keeps the elapsed value positive in both
                            // cases. For example, a license that expired three days before NOW is
                            // printed with the "ago" text, while one expiring three days after NOW
                            // gives the same duration with "remaining".
                            if (license.isExpired()) {
                                final String d = Time.getLoggingElapsedTimeShortString(NOW - license.getExpireDate());
                                duration = "(" + CPText.getString("ago", d) + ")";
                            } else {
                                final String d = Time.getLoggingElapsedTimeShortString(license.getExpireDate() - NOW);
                                duration = "(" + CPText.getString("remaining", d) + ")";
                            }
                            line("ServiceModel.cpcLicense.expires", date + " " + duration);
                            if (license.getContinueDate() != null) {
                                line("ServiceModel.cpcLicense.continueDate", license.getContinueDate());
                            }
                        }
                    }
                }
                line("ServiceModel.license           ", model.getLicense());
            }
        }

        header("SOCIAL NETWORK", true);
        {
            header("USERS", false);
            User myUser = app.getMyUser();
            // The local user is printed first. The loop below skips it by comparing user ids, so
            // it is not listed twice.
            user(myUser);
            b.append(NEWLINE);
            List<User> users = model.getSocial().getUsers();
            for (User user : users) {
                if (user.getUserId() != myUser.getUserId()) {
                    user(user);
                    b.append(NEWLINE);
                }
            }

            header("COMPUTERS", false);
            Computer myComputer = app.getMyComputer();
            computer(myComputer);
            b.append(NEWLINE);
            List<Computer> computers = model.getSocial().getComputers();
            for (Computer c : computers) {
                // The local computer was already written above, so it is skipped here by comparing
                // guids.
                if (c.getGuid() != myComputer.getGuid()) {
                    computer(c);
                    b.append(NEWLINE);
                }
            }

            header("FALLBACKS", false);
            // Each fallback gets one line. The primary and secondary host:port are included only
            // when present, while lastConnected is always written. With no primary, the line
            // starts with ", secondary=".
            for (AuthorityFallback fallback : model.getFallbacks().getFallbacks()) {
                if (fallback.getPrimary() != null) {
                    b.append("primary=").append(fallback.getPrimary().getHost()).append(":").append(fallback.getPrimary().getPort());
                }
                if (fallback.getSecondary() != null) {
                    b.append(", secondary=").append(fallback.getSecondary().getHost()).append(":").append(fallback.getSecondary().getPort());
                }
                b.append(", lastConnected=").append(fallback.getLastConnectedTs());
                b.append(NEWLINE);
            }
        }

        header("OUTBOUND BACKUP", true);
        {
            line("backupEnabled                 ", backup.isBackupEnabled());
            // The not-ready code is shown only when backup is disabled, as the reason for it.
            if (!backup.isBackupEnabled()) {
                BackupNotReadyCode backupDisabledCode = backup.getBackupNotReadyCode();
                line("backupDisabledCode            ", backupDisabledCode);
            }
            // By these annotations, the "high" rates apply while the user is away and the "low"
            // rates while the user is present.
            line("highBandwidthRate             ", conf.serviceBackup.highBandwidthRate + " KB/s (network throttle, user away)");
            line("lowBandwidthRate              ", conf.serviceBackup.lowBandwidthRate + " KB/s (network throttle, user present)");
            line("lanHighBandwidthRate          ", conf.serviceBackup.lanHighBandwidthRate + " KB/s (network throttle, user away)");
            line("lanLowBandwidthRate           ", conf.serviceBackup.lanLowBandwidthRate + " KB/s (network throttle, user present)");
            line("idleThrottleRate              ", bc.idleThrottleRate + " (cpu throttle, user away)");
            line("activeThrottleRate            ", bc.activeThrottleRate + " (cpu throttle, user present)");

            List<BackupSetConfig> sets = bc.backupSets.values();
            // Each configured backup set gets its own sub-header followed by its paths, scan state
            // and retention settings.
            for (BackupSetConfig set : sets) {
                header("BACKUP SET " + set.getId(), false);
                line("backupPaths                   ", set.backupPaths.pathSet.getValue());
                line("backupPaths.lastModified      ", new Date(set.backupPaths.lastModified.getValue()));
                // Scan figures need the backup controller to be set up. Missing stats print "NA",
                // and the file and size totals appear only once the set is no longer scanning.
                if (backup.isSetUp()) {
                    ScanStats scanStats = backup.getBackupSetsManager().getScanStats(set.getId());
                    line("scanning                      ", scanStats != null ? scanStats.isScanning() : "NA");
                    line("checkingForDeletes            ", scanStats != null ? scanStats.isCheckingForDeletes() : "NA");
                    if (scanStats != null && !scanStats.isScanning()) {
                        line("totalFiles                    ", scanStats.getTotalFiles());
                        line("totalSize                     ", Formatter.getFileSizeString(scanStats.getTotalSize()));
                    }
                }

                line("watcherNoActivityInterval     ", dur(set.retentionPolicy.backupFrequency) + " (backup frequency)");
                line("backupOpenFiles               ", set.backupOpenFiles);
                line("backupRunWindow               ", set.backupRunWindow);
                line("scanInterval                  ", dur(set.scanInterval));
                line("scanTime                      ", set.scanTime);
                line("compression                   ", set.compression);
                line("encryptionEnabled             ", set.encryptionEnabled);
                line("dataDeDuplication             ", set.dataDeDuplication);
                line("keepDeleted                   ", set.retentionPolicy.keepDeleted);
                line("keepDeletedMinutes            ", durMin(set.retentionPolicy.keepDeletedMinutes));
                line("versionLastWeekInterval       ", durMin(set.retentionPolicy.versionLastWeekInterval));
                line("versionLastNinetyDaysInterval ", durMin(set.retentionPolicy.versionLastNinetyDaysInterval));
                line("versionLastYearInterval       ", durMin(set.retentionPolicy.versionLastYearInterval));
                line("versionPrevYearsInterval      ", durMin(set.retentionPolicy.versionPrevYearsInterval));
            }

            header("DESTINATIONS", true);
            List<BackupClient> backups = backup.getBackupClients();
            // A destination is written only if its target id maps to a known computer marked as a
            // target. Clients whose target can't be resolved are silently left out.
            for (BackupClient client : backups) {
                header("DESTINATIONS", false);
                Computer c = model.getSocial().getComputer(client.getTargetId());
                if (c != null && c.isTarget()) {
                    computer(c);
                    // Only child computers show a manifest path resolved from config. Every
                    // written destination shows its manifest manager's path as cache.
                    if (c.isChild()) {
                        builder.append(", manifest=").append(getConfManifestPath(c));
                    }
                    builder.append(", cache=").append(client.getManifestMgr().getManifestPath());
                    if (backup.isSetUp()) {
                        BackupClientStats stats = client.getStats();
                        if (stats != null) {
                            // Each backup set that has scan stats gets a line with the completion
                            // ratio scaled to percent. A ratio of 0.25, for example, prints "25.0%
                            // complete".
                            for (FileTodoStats fts : stats.getAllFileTodoStats()) {
                                ScanStats scanStats = backup.getBackupSetsManager().getScanStats(fts.getBackupSetId());
                                if (scanStats != null) {
                                    b.append(NEWLINE);
                                    b.append(" - setId=").append(fts.getBackupSetId()).append(": ")
                                            .append(CPClientRule.getBackupCompletedRatio(scanStats, fts) * 100).append("% complete");
                                }
                            }
                        }
                    }
                    // This newline ends the destination entry, after any per-set progress lines.
                    b.append(NEWLINE);
                }
            }
        }

        header("INBOUND BACKUP", true);
        {
            line("listenForBackup     ", conf.servicePeer.listenForBackup);
            line("maintenanceInterval ", dur(bc.maintenanceInterval));
            line("verifyBlocksInterval", dur(bc.verifyBlocksInterval));

            line("listen              ", conf.location);
            line("manifestPath        ", bc.manifestPath + " (default location)");
            header("SOURCES", false);
            List<BackupServer> sources = backup.getBackupServers();
            for (BackupServer s : sources) {
                Computer c = model.getSocial().getComputer(s.getSourceId());
                if (c != null && c.isSource()) {
                    computer(c);
                    if (backup.isSetUp()) {
                        // The scanned-bytes check skips sources with nothing scanned, so the ratio
                        // below always has a positive denominator.
                        if (s.getStats() != null && s.getStats().getNumBytesScanned() > 0) {
                            BackupServerStats stats = s.getStats();
                            // Example: with 1000 bytes scanned and 250 remaining, size is 750 and
                            // the ratio prints as 75.0% complete. If remaining exceeds scanned,
                            // size goes negative and is clamped to 0. The ratio is capped at 1.0,
                            // so the result never exceeds 100.
                            long size = stats.getNumBytesScanned() - stats.getNumRemainingSourceBytesAdjustedWithTodo();
                            long completedSize = Math.max(size, 0);
                            double r = Math.min(MathUtils.getRatio(completedSize, stats.getNumBytesScanned()), 1.0) * 100;
                            b.append(", " + r).append("% complete")
                                    .append(", manifest=").append(s.getManifestMgr().getManifestPath());
                        }
                    }
                    b.append(NEWLINE);
                }
            }
        }

        header("SYSTEM (network, memory, disk, etc)", true);
        {
            line("localHostAddress", Network.getComputerHostAddress());
            line("memory          ", SystemProperties.getMemoryDetails());
            // Reports free space for the system drive root on Windows and for the filesystem root
            // everywhere else.
            if (SystemProperties.isOs(Os.Windows)) {
                line("diskSpace       ", DiskSpace.getDiskSpace(new File("C:\\")));
            } else {
                line("diskSpace       ", DiskSpace.getDiskSpace(new File("/")));
            }
        }

        header("CONFIG FILE", true);
        {
            // The config is dumped last through its own string form, followed by a blank line.
            builder.append(conf).append(NEWLINE).append(NEWLINE);
        }
        return logPath;
    }

    /**
     * Writes the guid and display name, then one kind tag, checked in this order: SELF, then OWN
     * or FOLDER, then CPC, otherwise the owner's userId. A child among own computers is tagged
     * FOLDER and returns early, so no addresses or connection state are written for it.
     */
    private void computer(Computer c) {
        builder.append(c.getGuid()).append(", ").append(c.getDisplayName());
        if (c.isSelf()) {
            builder.append(", SELF");
        } else if (c.isOwn()) {
            if (c.isChild()) {
                builder.append(", FOLDER");
                return;
            }
            builder.append(", OWN");
        } else if (c.isCpc()) {
            builder.append(", CPC");
        } else {
            builder.append(", userId=").append(c.getUserId());
        }

        builder.append(", private=").append(c.getFullAddress());
        if (c.getPublicLocation() != null) {
            builder.append(", public=").append(c.getPublicLocation().getFullAddress());
        }

        // A connected computer shows how long it has been connected, measured from its connected
        // time to now. A disconnected one shows its disconnect code instead.
        if (c.isConnected()) {
            builder.append(", connectedFor=").append(Time.getLoggingElapsedTimeShortString(Time.getNowInMillis() - c.getConnectedTimeInMillis()));
        } else {
            builder.append(", disconnectCode=").append(c.getDisconnectedCode());
        }
    }

    /**
     * Writes the id and username, a SELF or CPC tag, the display name and the org as "id-name".
     * The email is added only when it differs from the username, the nickname only when it has a
     * value, and offered bytes only when not negative. Because the self check runs before the CPC
     * check, a user matching both ids is tagged SELF.
     */
    private void user(User u) {
        int cpcUserId = app.getCPC().getUserId();
        int myUserId = app.getMyUser().getUserId();

        builder.append(u.getUserId()).append(", ").append(u.getUsername());
        if (u.getUserId() == myUserId) {
            builder.append(", SELF");
        } else if (u.getUserId() == cpcUserId) {
            builder.append(", CPC");
        }
        builder.append(", ").append(u.getDisplayName())
                .append(", org=").append(u.getOrgId()).append("-").append(u.getOrgName());

        if (!LangUtils.equals(u.getUsername(), u.getEmail())) {
            builder.append(", ").append(u.getEmail());
        }

        if (LangUtils.hasValue(u.getNickname())) {
            builder.append(", nickname=").append(u.getNickname());
        }

        long offered = u.getOfferedBytes();
        if (offered >= 0) {
            builder.append(", offeredBytes=").append(Formatter.getFileSizeString(u.getOfferedBytes()));
        }
    }

    /**
     * Resolves a manifest path in three steps: the computer's own config, then its user's config,
     * then the service backup default. A ComputerConfig must exist for the guid, because its
     * result is used without a check. A missing UserConfig is simply skipped.
     */
    private String getConfManifestPath(Computer computer) {
        ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            UserConfig userConf = app.getConfig().socialNetwork.userConfigs.get(computer.getUserId());
            if (userConf != null) {
                manifestPath = userConf.manifestPath.getValue();
            }
            if (!LangUtils.hasValue(manifestPath)) {
                manifestPath = app.getConfig().serviceBackup.backup.manifestPath.getValue();
            }
        }
        return manifestPath;
    }
}
