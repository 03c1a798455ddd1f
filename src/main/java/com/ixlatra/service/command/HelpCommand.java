/*
 * Builds the list shown by help. Command descriptions from CommonCommand and ServiceCommand are
 * merged into a TreeMap keyed by name, so the output comes out sorted. Only visible commands are
 * kept, unless the caller asks for "all" in a dev environment.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CliExecutor;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommonCommand;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.common.command.annotation.NoAuthentication;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

@NoAuthentication
public class HelpCommand extends AServiceCommand {

    public interface Argument {
        String ALL = "all";
    }

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        boolean all = args.length > 0 && Argument.ALL.equalsIgnoreCase(args[0]);
        final Collection<CommandInfo> cmds = new ArrayList<CommandInfo>();
        final Map<String, CommandInfo> cmdMap = new TreeMap<String, CommandInfo>();
        CliExecutor.addCommandsFromInterface(cmdMap, CommonCommand.class, false);
        CliExecutor.addCommandsFromInterface(cmdMap, ServiceCommand.class, false);
        final Collection<CommandInfo> values = cmdMap.values();
        for (final CommandInfo cmd : values) {
            // Hidden commands are added only when args[0] is "all" and the app runs in a dev
            // environment. Elsewhere "all" behaves like no argument.
            if (cmd.isVisible() || (all && SystemProperties.isDevEnv())) {
                cmds.add(cmd);
            }
        }
        result.setResult(cmds);
    }
}
