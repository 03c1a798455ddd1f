/*
 * Answers tray queries. "app" and "stats" return the value of a freshly built app-state or stats
 * message. "cmd" runs the second argument through app.runCommand and returns its results wrapped
 * in a CommandTrayResponseMessage. The action is lowercased first, so "APP" also matches. Any
 * other action leaves the result unset.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.ui.message.AppStateMessage;
import com.ixlatra.service.ui.message.CommandTrayResponseMessage;
import com.ixlatra.service.ui.message.StatsMessage;
import com.renrilin.utils.LangUtils;

import java.util.List;

public class TrayCommand extends AServiceCommand {

    public interface Action {
        String APP     = "app";
        String STATS   = "stats";
        String COMMAND = "cmd";
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length <= 0 || !LangUtils.hasValue(args[0])) {
            result.setUsageError();
            return;
        }

        final String action = args[0].trim().toLowerCase();

        if (action.equals(Action.APP)) {
            final AppStateMessage msg = AppStateMessage.buildMessage(this.app);
            result.setResult(msg.getValue());
        } else if (action.equals(Action.STATS)) {
            final StatsMessage msg = StatsMessage.buildMessage(this.app);
            result.setResult(msg.getValue());
        } else if (action.equals(Action.COMMAND)) {
            // This branch expects the command text in the second argument; a list of results comes
            // back for the response message.
            final List<CommandResult> results = this.app.runCommand(args[1]);

            final CommandTrayResponseMessage response = new CommandTrayResponseMessage();
            response.setResults(results);
            result.setResult(response.getValue());
        }

    }

}
