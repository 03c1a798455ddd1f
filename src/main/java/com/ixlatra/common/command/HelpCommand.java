/*
 * Builds the help list from the CommonCommand constants. They are collected into a TreeMap, so
 * they come out sorted by name. Visible commands are always kept, while hidden ones are added only
 * for 'help all' in a dev environment.
 */
package com.ixlatra.common.command;

import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class HelpCommand extends ACommonCommand {

    public interface Argument {

        final String ALL = "all";
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        boolean all = (args.length > 0) && Argument.ALL.equalsIgnoreCase(args[0]);
        Collection<CommandInfo> cmds = new ArrayList<CommandInfo>();
        Map<String, CommandInfo> cmdMap = new TreeMap<String, CommandInfo>();
        CliExecutor.addCommandsFromInterface(cmdMap, CommonCommand.class, false);
        Collection<CommandInfo> values = cmdMap.values();
        for (CommandInfo cmd : values) {
            // hidden commands are only listed with "all" in a dev environment
            if (cmd.isVisible() || (all && SystemProperties.isDevEnv())) {
                cmds.add(cmd);
            }
        }
        // The unchecked cast holds because cmds was created as an ArrayList.
        result.setResult((ArrayList<CommandInfo>) cmds);
    }

}
