package com.ixlatra.service.command;

import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.command.CommandResult;

/**
 * With three or more args: args[0] = guid, args[1] = title, args[2] = message.
 * With two args: title and message. With one arg: message.
 */
public class AlertAddCommand extends AServiceCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        // The current time in milliseconds is the default guid, so alerts added without one rarely
        // collide.
        String guid = "" + System.currentTimeMillis();
        String title = "Alert";
        String message = "";
        if (args.length > 0) {
            // Arguments fill from the end: the last is always the message; any beyond the third
            // are ignored.
            if (args.length > 2) {
                guid = args[0];
                title = args[1];
                message = args[2];
            } else if (args.length == 2) {
                title = args[0];
                message = args[1];
            } else {
                message = args[0];
            }
        }
        // Long.MAX_VALUE is passed as the last constructor argument.
        final CustomAlert ca = new CustomAlert(guid, title, message, Long.MAX_VALUE);
        app.getModel().getAlerts().add(ca);
        // Saved before observers are notified so listeners see the persisted state.
        app.getModel().save();
        app.getModel().getAlerts().notifyObservers();
    }

}
