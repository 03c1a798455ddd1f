/*
 * Declares the command-line commands as string constants, each holding the word a user types, and
 * binds each one to its handler through annotations: @Command names the handler class, says
 * whether plain help lists it and adds any aliases, @CommandUsage gives the argument syntax and
 * @CommandDescription the help text. HelpCommand passes this interface to
 * CliExecutor.addCommandsFromInterface, which fills a map of CommandInfo entries keyed by name,
 * and then filters those entries by visibility. In the usage strings, angle brackets mark required
 * arguments and square brackets optional ones, with the default written after '='. Adding a
 * command means adding an annotated constant here that names its handler class.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandPermission;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.renrilin.messaging.MessageLoggerCommand;

/**
 * Interface fields are implicitly public static final. These constants hold no state and serve
 * only as command names and as carriers for their annotations.
 */
public interface CommonCommand extends ICliCommandMapping {

    // @formatter:off

    @Command ( visible = false, cls = BackupClearFileManifestCommand.class )
    @CommandUsage("backup.clearFileManifest <target=true|false> <sourceGuid> <targetGuid>")
    static final String BACKUP_CLEAR_FILE_MANIFEST = "backup.clearFileManifest";
    /**
     * Every backup.* command is marked hidden. Most of them take '<target=true|false> <sourceGuid>
     * <targetGuid>', the same order that DumpCommand's manifest branch parses as a boolean
     * followed by two longs.
     */
    @Command ( visible = false, cls = BackupClearManifestCommand.class )
    @CommandUsage("backup.clearManifest <target=true|false> <sourceGuid> <targetGuid>")
    @CommandDescription("Clear the manifest for the given TARGET computer (DATA WILL BE LOST!!).")
    static final String BACKUP_CLEAR_MANIFEST = "backup.clearManifest";
    /**
     * The description is help text only. No argument here is checked against it.
     */
    @Command ( visible = false, cls = BackupCloseManifestCommand.class )
    @CommandUsage("backup.closeManifest <target=true|false> <sourceGuid> <targetGuid>")
    @CommandDescription("Close the backup manifest files.")
    static final String BACKUP_CLOSE_MANIFEST = "backup.closeManifest";
    /**
     * The optional verifyChecksums and dumpToCSV flags come after the three required arguments and
     * both default to false.
     */
    @Command ( visible = false, cls = BackupDiagnoseBlockManifestCommand.class )
    @CommandUsage("backup.diagnoseBlockManifest <target=true|false> <sourceGuid> <targetGuid> [verifyChecksums=false] [dumpToCSV=false]")
    static final String BACKUP_DIAGNOSE_BLOCK_MANIFEST = "backup.diagnoseBlockManifest";
    @Command ( visible = false, cls = BackupDisconnectCommand.class )
    @CommandUsage("backup.disconnect <target=true|false> <sourceGuid> <targetGuid>")
    static final String BACKUP_DISCONNECT = "backup.disconnect";
    @Command ( visible = false, cls = BackupEntityCheckCommand.class )
    static final String BACKUP_ENTITY_CHECK = "backup.entityCheck";
    /**
     * Four optional flags follow the three required arguments. The description is built from two
     * string pieces joined with a newline, so it prints on two lines.
     */
    @Command ( visible = false, cls = BackupMaintCommand.class )
    @CommandUsage("backup.maint <target=true|false> <sourceGuid> <targetGuid> [verifySourceLength=false] [verifyRestore=false] [required=false] [resetReduceState=false]")
    @CommandDescription("Verify the archive for a given backup source computer. \n"
            + "  Note that 'required' means the backup will not continue until maintenance both starts and finishes")
    static final String BACKUP_MAINT = "backup.maint";
    /**
     * maint.start and maint.stop take no arguments. Their dotted names are whole command words,
     * separate from backup.maint.
     */
    @Command ( visible = false, cls = BackupMaintStartCommand.class )
    @CommandDescription("Start the verify manager.")
    static final String BACKUP_MAINT_START = "backup.maint.start";
    @Command ( visible = false, cls = BackupMaintStopCommand.class )
    @CommandDescription("Stop the verify manager.")
    static final String BACKUP_MAINT_STOP = "backup.maint.stop";
    @Command ( visible = false, cls = BackupNotReadyCommand.class )
    @CommandUsage("backup.notReady <target=true|false> <sourceGuid> <targetGuid>")
    static final String BACKUP_NOT_READY = "backup.notReady";
    /**
     * Unlike the other backup commands, outOfSpace and pruneFileHistories take no target flag, so
     * their first argument is already the source guid.
     */
    @Command ( visible = false, cls = BackupOutOfSpaceCommand.class )
    @CommandUsage("backup.outOfSpace <sourceGuid> <targetGuid>")
    static final String BACKUP_OUT_OF_SPACE = "backup.outOfSpace";
    @Command ( visible = false, cls = BackupPruneFileHistoriesCommand.class )
    @CommandUsage("backup.pruneFileHistories <sourceGuid> <targetGuid>")
    static final String BACKUP_PRUNE_FILE_HISTORIES = "backup.pruneFileHistories";
    @Command ( visible = false, cls = BackupReadyCommand.class )
    @CommandUsage("backup.ready <target=true|false> <sourceGuid> <targetGuid>")
    static final String BACKUP_READY = "backup.ready";
    @Command ( visible = false, cls = BackupRepairFileManifestCommand.class )
    @CommandUsage("backup.repairFileManifest <target=true|false> <sourceGuid> <targetGuid>")
    static final String BACKUP_REPAIR_FILE_MANIFEST = "backup.repairFileManifest";
    @Command ( visible = false, cls = BackupResetPropsCommand.class )
    @CommandUsage("backup.resetProps <target=true|false> <sourceGuid> <targetGuid>")
    static final String BACKUP_RESET_PROPS = "backup.resetProps";
    /**
     * resetWorkQueues declares no usage and so takes no arguments.
     */
    @Command ( visible = false, cls = BackupResetWorkQueuesCommand.class )
    @CommandDescription("Reset the backup work queues.")
    static final String BACKUP_RESET_WORK_QUEUES = "backup.resetWorkQueues";
    @Command ( visible = false, cls = BackupVerifyBlockManifestCommand.class )
    @CommandUsage("backup.verifyBlockManifest <target=true|false> <sourceGuid> <targetGuid> [deep=false]")
    static final String BACKUP_VERIFY_BLOCK_MANIFEST = "backup.verifyBlockManifest";
    /**
     * Only seven constants set visible = true: disconnect, dump, help, log, reconnect, shutdown
     * and version. Plain help lists only these.
     */
    @Command ( visible = true,  cls = DisconnectCommand.class )
    @CommandUsage("disconnect [guid]")
    @CommandDescription("Disconnect all or the given computer.")
    static final String DISCONNECT = "disconnect";
    /**
     * The listed options mirror DumpCommand.DumpParams. 'manifest' also needs a target flag and
     * both guids after it, and neither 'manifest' nor 'netstat' runs under 'all'.
     */
    @Command ( visible = true,  cls = DumpCommand.class )
    @CommandUsage("dump [all | app | env | backup | manifest | memory | netstat | ifconfig | peer | threads | vss | disk | files]")
    @CommandDescription("Dump important system information to the logs to help support.")
    static final String DUMP = "dump";
    /**
     * The word typed is 'gc', not the constant's name.
     */
    @Command ( visible = false, cls = GarbageCollectCommand.class )
    @CommandDescription("Run the system garbage collector.")
    static final String GARBAGE_COLLECT = "gc";
    @Command ( visible = true,  cls = HelpCommand.class )
    @CommandDescription("Show a list of available commands.")
    static final String HELP = "help";
    @Command ( visible = true,  cls = LogCommand.class )
    @CommandUsage("log [category] [level]")
    @CommandDescription("Control logging levels.")
    static final String LOG = "log";
    /**
     * prop.remove, prop.set and prop.show act on system properties through SystemProperties or
     * System.getProperties.
     */
    @Command ( visible = false, cls = PropertyRemoveCommand.class )
    @CommandUsage("prop.remove <name>")
    @CommandDescription("Remove system property.")
    static final String PROPERTY_REMOVE = "prop.remove";
    @Command ( visible = false, cls = PropertySetCommand.class )
    @CommandUsage("prop.set <name> <value>")
    @CommandDescription("Set system property.")
    static final String PROPERTY_SET = "prop.set";
    /**
     * The optional filter becomes part of a regular expression, and 'all' or no argument shows
     * every property.
     */
    @Command ( visible = false, cls = PropertyShowCommand.class )
    @CommandUsage("prop.show [all] [filter]")
    @CommandDescription("Show system properties.")
    static final String PROPERTY_SHOW = "prop.show";
    /**
     * With no guid every peer is reconnected. A guid must parse as a long.
     */
    @Command ( visible = true,  cls = ReconnectCommand.class )
    @CommandUsage("reconnect [guid]")
    @CommandDescription("Reconnect all or the given computer.")
    static final String RECONNECT = "reconnect";
    @Command ( visible = false, cls = ResetConnectAttemptsCommand.class )
    @CommandDescription("Reset the connection attempts for all peers.")
    static final String RESET_CONNECT_ATTEMPTS = "resetConnectAttempts";
    @Command ( visible = false, cls = ShowStatsCommand.class )
    @CommandUsage("show.stats [level]")
    static final String SHOW_STATS = "show.stats";
    /**
     * The aliases 'stop' and 'exit' also map to ShutdownCommand.
     */
    @Command ( visible = true,  cls = ShutdownCommand.class, aliases={"stop", "exit"})
    @CommandDescription("Shutdown the service.")
    static final String SHUTDOWN = "shutdown";
    static final String EXIT = "exit";
    /**
     * The usage text is a single string of example lines, each ending in a newline. Offsets take a
     * signed count and a unit ranging from minutes to years.
     */
    @Command ( visible = false, cls = TimeCommand.class )
    @CommandUsage(
            "time show                 returns the current time now \n"+
            "time reset|now            resets the time to the system time clock \n"+
            "time yyyy/mm/dd [hh:ss]   sets an absolute time that will not change \n" +
            "time 30 minutes           sets an offset time) \n" +
            "time -3 hours             sets an offset time) \n" +
            "time 2 days               sets an offset time  \n" +
            "time 1 week               sets an offset time  \n" +
            "time 6 months             sets an offset time  \n" +
            "time 3 years              sets an offset time  \n"
    )
    @CommandDescription("Shows the current time and allows setting of an absolute or offset time.\n" +
    		"The time change commands will not work in a production environment.")
    static final String TIME = "time";
    /**
     * An optional long version number can be given.
     */
    @Command ( visible = true,  cls = VersionCommand.class )
    @CommandUsage("version [number]")
    @CommandDescription("Print the version date/time string given a long version number.")
    static final String VERSION = "version";
    @Command ( visible = false, cls = MessageLoggerCommand.class )
    @CommandPermission("admin")
    @CommandUsage("log.msg (command) [args]\n"+
                  "Commands:\n"+
                  "  add (type|peer) (class|guid)\n"+
                  "    Add an item to one of the message filters. For the type filter provide a fully qualified class and for peers a guid.\n"+
                  "    You can provide multiple classes or guids to this command.\n"+
                  "  remove (type|peer) (class|guid)\n"+
                  "    Remove an item from one of the message filters.\n"+
                  "    You can provide multiple classes or guids to this command.\n"+
                  "  whitelist (type|peer)\n"+
                  "    Change a filter to be a whitelist.\n"+
                  "  blacklist (type|peer)\n"+
                  "    Change a filter to be a blacklist.\n"+
                  "  (on|off)\n"+
                  "    Enable or disable the message logger.\n"+
                  "  wildcard (on|off)\n"+
                  "    Wildcard mode means everything gets logged. Toggle that state.\n"+
                  "  stack (on|off)\n"+
                  "    Enable or disable the logging of stack traces for outbound messages.\n"+
                  "  status\n"+
                  "    Print the status of the logger and its filters.\n")
    @CommandDescription("Dynamically manage the configuration of the mesaging logger and its filters.")
    static final String MESSAGE_LOGGER = "log.msg";

    // @formatter:on

}
