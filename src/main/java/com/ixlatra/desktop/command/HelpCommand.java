/*
 * Produces the result of the help command: a collection of CommandInfo for CommonCommand and
 * DesktopCommand, in TreeMap key order. Visible commands are always included; hidden ones are
 * added only for "help all" in a dev environment. CommandDialog renders the collection as a table.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CliExecutor;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommonCommand;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class HelpCommand implements IDesktopCommand {

    public interface Argument {
        String ALL = "all";
    }

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        // The first argument is compared case-insensitively, so "help ALL" also works; any further
        // arguments are ignored.
        final boolean all = args.length > 0 && Argument.ALL.equalsIgnoreCase(args[0]);
        final Collection<CommandInfo> cmds = new ArrayList<CommandInfo>();
        final Map<String, CommandInfo> cmdMap = new TreeMap<String, CommandInfo>();

        CliExecutor.addCommandsFromInterface(cmdMap, CommonCommand.class, false);
        CliExecutor.addCommandsFromInterface(cmdMap, DesktopCommand.class, false);

        final Collection<CommandInfo> values = cmdMap.values();
        for (final CommandInfo cmd : values) {
            // hidden commands are only listed with "all" in a dev environment
            if (cmd.isVisible() || (all && SystemProperties.isDevEnv())) {
                cmds.add(cmd);
            }
        }

        result.setResult(cmds);
    }

    @Override
    public void init(final IBackupApp app) {
    }

}
