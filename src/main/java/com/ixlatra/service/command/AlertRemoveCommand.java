/*
 * Removes custom alerts from the model and saves the model afterwards. The argument "all" in any
 * case, or no argument at all, clears every alert; any other first argument removes the single
 * alert with that guid. Observers are notified after the save in every branch.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.command.CommandResult;

/**
 * args[0] = guid of the custom alert to remove, or "all"; no args removes all alerts.
 */
public class AlertRemoveCommand extends AServiceCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        if (args.length > 0) {
            if ("all".equalsIgnoreCase(args[0])) {
                app.getModel().getAlerts().clear();
                app.getModel().save();
            } else {
                // Alert keys are the CustomAlert class name, a pipe, then the guid, e.g. "abc"
                // becomes "com.ixlatra.common.alert.CustomAlert|abc".
                final String guid = CustomAlert.class.getName() + "|" + args[0];
                app.getModel().getAlerts().remove(guid);
                app.getModel().save();
            }
        } else {
            app.getModel().getAlerts().clear();
            app.getModel().save();
        }
        app.getModel().getAlerts().notifyObservers();
    }

}
