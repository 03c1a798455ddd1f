package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.ixlatra.common.command.annotation.RemoteCommand;

/**
 * Registry of service command names. Each constant is the string a user types, and its annotations
 * tell the dispatcher which class runs it, whether help lists it, and what usage text to show on
 * error.
 */
public interface ServiceCommand extends CommonCommand {
    /**
     * Hidden commands (visible = false) still run when typed by name, but help leaves them out.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.AlertAddCommand")
    @CommandUsage("alert.add [guid] [title] [message]")
    public static final String ALERT_ADD = "alert.add";

    /**
     * Takes the guid of the alert to remove, the same guid that alert.add was given.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.AlertRemoveCommand")
    @CommandUsage("alert.remove [guid]")
    public static final String ALERT_REMOVE = "alert.remove";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.AutoIdleCommand")
    @CommandDescription("Revert back to auto idle. Auto detect when user is idle or active.")
    public static final String AUTO_IDLE = "auto.idle";

    /**
     * The value is camelCase, not dotted, so it must be typed exactly as written here.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.BackupCapacityCheckCommand")
    public static final String BACKUP_CAPACITY_CHECK = "backupCapacityCheck";

    /**
     * Pending schedule files are written right away instead of waiting for the normal flush.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.BackupFlushPendingCommand")
    @CommandDescription("Flush the schedules files now.")
    public static final String BACKUP_FLUSH_PENDING = "backup.flushPending";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.BackupReplaceCommand")
    @CommandUsage("backup.replace [targetGuid]")
    public static final String BACKUP_REPLACE = "backup.replace";

    /**
     * The alias "scan" runs this command too. Aliases must not clash with any other command name
     * or alias.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.BackupScanCommand", aliases = { "scan" })
    @CommandUsage("backup.scan [checkForDeletesAndMetadata] [backupSetId]")
    @CommandDescription("Scan the selected back up paths for changed files.")
    public static final String BACKUP_SCAN = "backup.scan";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.BackupSelectCommand")
    public static final String BACKUP_SELECT = "backup.select";

    /**
     * The usage calls it "backupSet", but the command name is "backup.set" and the alias is "set".
     * Typing "backupSet" only works if the dispatcher maps it elsewhere.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.BackupSetCommand", aliases = { "set" })
    @CommandUsage("backupSet create name;  backupSet show [id];  backupSet update id name=value;  backupSet delete id")
    @CommandDescription("Manage backup sets.")
    public static final String BACKUP_SET = "backup.set";

    /**
     * The optional argument names one of three severity levels.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.BackupStatusCommand")
    @CommandUsage("backup.status [SEVERE | WARNING | SAFE]")
    public static final String BACKUP_STATUS = "backup.status";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.BackupValidateCommand")
    @CommandUsage("backup.validate [destinationGuid]")
    @CommandDescription("Validate all or a given destination.")
    public static final String BACKUP_VALIDATE = "backup.validate";

    /**
     * With no argument, the implementing class picks the scope. The choices are all, app, backup
     * or logs.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.CleanCommand")
    @CommandUsage("clean [all | app | backup | logs]")
    public static final String CLEAN = "clean";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.CustomCommand")
    @CommandUsage("custom delete")
    @CommandDescription("Delete existing client customizations (skin and lang only).")
    public static final String CUSTOM = "custom";

    /**
     * Manages data encryption key material and is hidden from help. Its usage text lists three
     * subcommands separated by semicolons.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.DataKeyCommand")
    @CommandUsage("dataKey show [dataKey | secureDataKey password]; dataKey clean; dataKey create [dataKey password | pass-phrase | legacy filenameToPassphrase]")
    public static final String DATA_KEY = "dataKey";

    /**
     * Visible on purpose. The description warns the user that a login is needed afterwards.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.DeauthorizeCommand")
    @CommandDescription("Deauthorize the computer. This completely disables the backup service and requires login to resume.")
    public static final String DEAUTHORIZE = "deauthorize";

    /**
     * Writes its output to the logs instead of returning it, so support reads the log files.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.DumpCommand")
    @CommandUsage("dump [all | app | env | backup | manifest | memory | netstat | ifconfig | peer | threads | vss | disk | files]")
    @CommandDescription("Dump important system information to the logs to help support.")
    public static final String DUMP = "dump";

    /**
     * Hidden and named as a fake. It is registered next to the real upgrade command but has its
     * own implementing class.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.FakeUpgradeCommand")
    public static final String FAKE_UPGRADE = "fake.upgrade";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.UpgradeCommand")
    public static final String UPGRADE = "upgrade";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.ForceIdleCommand")
    @CommandDescription("Force the backup service to consider the user idle.")
    public static final String FORCE_IDLE = "force.idle";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.GetLogsCommand")
    @CommandDescription("Get client log files for support.")
    public static final String GET_LOGS = "getlogs";

    /**
     * With no arguments it only shows the current guid. "new" makes a random guid, and
     * "deactivate" deactivates the computer before the identity is reassigned.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.GuidCommand")
    @CommandUsage("guid [ <guid | new> [deactivate] ]")
    @CommandDescription("Change the global unique identifier for this computer. If 'deactivate' is specified then this computer will be deactivated before the identity reassignment. If 'new' is specified then a random generated guid will be used. You can also provide an existing guid. No arguments will show your current guid.")
    public static final String GUID = "guid";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.HelpCommand")
    @CommandDescription("Show a list of available commands.")
    public static final String HELP = "help";

    /**
     * The value must be a number. Per the usage, "restart" is needed for a new heap size to take
     * effect.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.JavaCommand")
    @CommandUsage("java mx [value] [restart]")
    @CommandDescription("View or set the Java JVM maximum heap size. [value] is optional and must be a number.")
    public static final String JAVA = "java";

    /**
     * This usage text contains embedded newlines, so help output spreads it over several lines.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.KeyCommand")
    @CommandUsage("key show\n key private [password]\n key create [passphrase]\n key generate\n key import [file]\n key export [file]")
    public static final String KEY = "key";

    /**
     * The alias is "lic". The only arguments are free or plus.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.LicenseCommand", aliases = { "lic" })
    @CommandUsage("license free|plus")
    public static final String LICENSE = "license";

    /**
     * The usage gives a default of 1440 minutes, which is one day.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.PauseSystemCommand", aliases = { "pause" })
    @CommandUsage("pause.system [durationInMinutes=1440]")
    @CommandDescription("Disable the backup service")
    public static final String PAUSE_SYSTEM = "pause.system";

    /**
     * Pauses only the named target. pause.system pauses the whole service.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.PauseTargetCommand")
    @CommandUsage("pause.target [guid] [minutes]")
    @CommandDescription("Pause backup to a given target")
    public static final String PAUSE_TARGET = "pause.target";

    /**
     * "test" takes host:port and "url" takes a PAC file URL. The other subcommands take no
     * argument.
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.ProxyCommand")
    @CommandUsage("proxy enable|disable|refresh|debug|test {host:port}|url {pacFileUrl}")
    @CommandDescription("Manage proxy settings and refresh PAC file.")
    public static final String PROXY = "proxy";

    /**
     * Aliased "ra". Note that the "rz" alias belongs to reauthorize, not to this command.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.ReconnectAuthorityCommand", aliases = { "ra" })
    public static final String RECONNECT_AUTHORITY = "reconnectAuthority";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.ReauthorizeCommand", aliases = { "rz" })
    @CommandDescription("Reauthorize with the server.")
    public static final String REAUTHORIZE = "reauthorize";

    /**
     * Hidden, with no usage or description, so help shows nothing for it.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.ResetAuthorityCommand")
    public static final String RESET_AUTHORITY = "resetAuthority";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.RestartCommand")
    @CommandDescription("Restart the backup service.")
    public static final String RESTART = "restart";

    /**
     * Reverses pause.system. Its alias "resume" pairs with "pause".
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.ResumeSystemCommand", aliases = { "resume" })
    @CommandDescription("Enable the backup service.")
    public static final String RESUME_SYSTEM = "resume.system";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.SafetyConnectCheckCommand")
    public static final String SAFETY_CONNECT_CHECK = "safetyConnectCheck";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.SendLogCommand")
    @CommandUsage("send.log [logName]")
    @CommandDescription("Send log files to the server.")
    public static final String SEND_LOG = "send.log";

    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.ShutdownCommand", aliases = { "stop", "exit" })
    @CommandDescription("Shutdown the service.")
    public static final String SHUTDOWN = "shutdown";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.SleepCommand")
    @CommandUsage("sleep [reset] [minutes]")
    @CommandDescription("Reset system sleep tracking.")
    public static final String SLEEP = "sleep";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.StartConnectionDiscoveryCommand")
    public static final String START_CONNECTION_DISCOVERY = "startConnectionDiscovery";

    @Command(visible = false, cls = SystemInfoCommand.class, aliases = { "si" })
    @CommandUsage("system.info (-p, --jvm-parameter) [search parameter]")
    @CommandDescription("Get information about the jvm and system this server is running on")
    public static final String SYSTEM_INFO = "system.info";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.TestCommand")
    @CommandUsage("test [native]")
    @CommandDescription("Test different aspects of the application and/or system.")
    public static final String TEST = "test";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.TrayCommand")
    @CommandUsage("tray [app|stats|login|command]")
    @CommandDescription("Used to test mac and win tray communication with CPS.")
    public static final String TRAY = "tray";

    /**
     * Runs the job by hand instead of waiting for its schedule.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.MigrationRunBackupJobCommand")
    @CommandUsage("migration.backup.run")
    @CommandDescription("Manually kicks off the migration backup job")
    public static final String MIGRATION_BACKUP_RUN = "migration.backup.run";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.MigrationRequestConfigFilesCommand")
    @CommandUsage("migration.config.files")
    @CommandDescription("Manually kicks off a message to the authority to request new migration config files.")
    public static final String MIGRATION_CONFIG_FILES = "migration.config.files";

    /**
     * For a plan-scoped setting, "set" needs a planUid. If the setting is locked, "set" is ignored
     * and no error is given.
     */
    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.SettingCommand")
    @CommandUsage("setting get key [planUid]; set key value [planUid]")
    @CommandDescription("Use 'get' subcommand to retrieve a setting value. If setting is scoped by plan, pass a planUid to see only a specific plans value. "
            + "Use the 'set' subcommand to update the value of a setting. If the setting is scoped by a Plan, a planUid must be provided. "
            + "Any 'set' operations are ignored if the setting is locked")
    public static final String SETTING = "setting";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.UpgradeTestCommand")
    @CommandUsage("test.upgrade")
    @CommandDescription("Used to check to see if a test upgrade has successfully occured.")
    public static final String TEST_UPGRADE = "test.upgrade";

    /**
     * The impl names a nested class with the binary "$" form, which is the form needed to load it
     * by name.
     */
    @RemoteCommand(visible = false, impl = "com.renrilin.service.security.SecurityManager$WakeupPlanEventSendWorkerCommand")
    @CommandUsage("wakeup.plan.event.worker")
    public static final String WAKEUP_PLAN_EVENT_WORKER = "wakeup.plan.event.worker";

    @RemoteCommand(visible = false, impl = "com.renrilin.service.security.SecurityManager$ProcessDetectionEventsCommand")
    @CommandUsage("process.detection.events")
    public static final String PROCESS_DETECTION_EVENTS = "process.detection.events";

    /**
     * A maxWaitTimeMs above 0 keeps it running until it is cancelled. "cancel" stops a running
     * stub.
     */
    @RemoteCommand(visible = false, impl = "com.renrilin.service.security.SecurityPlanTestStub")
    @CommandUsage("run.test.stub cancel|detection|plan [numEvents (default 1)] [for detection: numGenerators (default 1)]|[for plan: externalOn (default off)] [maxWaitTimeMs- if >0 will run until cancelled]")
    public static final String RUN_TEST_STUB = "run.test.stub";

    @RemoteCommand(visible = false, impl = "com.ixlatra.service.command.ReplaceDeviceCommand")
    @CommandUsage("replace.device abort")
    @CommandDescription("Aborts the Replace Device process.")
    public static final String REPLACE_DEVICE = "replace.device";

    /**
     * The command string "connection.info" differs from the constant name GET_UI_INFO, so users
     * type "connection.info".
     */
    @RemoteCommand(visible = true, impl = "com.ixlatra.service.command.GetUIInfoCommand")
    @CommandUsage("connection.info")
    @CommandDescription("Returns the location (address and ports) of the running service.")
    public static final String GET_UI_INFO = "connection.info";
}
