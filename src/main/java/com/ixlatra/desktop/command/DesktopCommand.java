/*
 * Declares the desktop command names as string constants. Each is annotated with the class that
 * runs it, whether help lists it, and its usage and description texts. HelpCommand and
 * CommandDialog pass this interface to CliExecutor.addCommandsFromInterface together with
 * CommonCommand.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.command.CommonCommand;
import com.ixlatra.common.command.LogCommand;
import com.ixlatra.common.command.SystemInfoCommand;
import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandUsage;

public interface DesktopCommand extends CommonCommand {

    @Command(visible = true, cls = DumpCommand.class)
    @CommandUsage("dump [all | app | env | backup | manifest | memory | netstat | ifconfig | peer | threads | vss | disk | files]")
    @CommandDescription("Dump important system information to the logs to help support.")
    String DUMP = "dump";

    @Command(visible = true, cls = HelpCommand.class)
    @CommandDescription("Show a list of available commands.")
    String HELP = "help";

    @Command(visible = true, cls = LogCommand.class)
    @CommandUsage("log [category] [level]")
    @CommandDescription("Control logging levels.")
    String LOG = "log";

    /**
     * Hidden commands are listed by help only with "help all" in a dev environment.
     */
    @Command(visible = false, cls = ShowStatsCommand.class)
    @CommandUsage("show.stats [level]")
    String SHOW_STATS = "show.stats";

    /**
     * Each listed form is handled by RefreshCommand, which refreshes the matching model.
     */
    @Command(visible = false, cls = RefreshCommand.class)
    @CommandUsage("refresh computer <guid>\n"
            + " refresh user <id>\n"
            + " refresh config\n"
            + " refresh stats <guid>\n"
            + " refresh license\n"
            + " refresh system\n"
            + " refresh scan\n"
            + " refresh computers\n"
            + " refresh users\n"
            + " refresh social")
    String REFRESH = "refresh";

    /**
     * Registered under the short name "td".
     */
    @Command(visible = false, cls = SelectTestDataCommand.class)
    @CommandDescription("Select /testdata")
    String SELECT_TEST_DATA = "td";

    @Command(visible = false, cls = WindowSizeCommand.class)
    @CommandUsage("window.size <width> <height>")
    String WINDOW_SIZE = "window.size";

    /**
     * Also reachable under the alias "si".
     */
    @Command(visible = false, cls = SystemInfoCommand.class, aliases = "si")
    @CommandUsage("system.info (-p, --jvm-parameter) [search parameter]")
    @CommandDescription("Get information about the jvm and system this server is running on")
    String SYSTEM_INFO = "system.info";

}
