/*
 * Cancels a device replacement. Only the argument "abort" is accepted: the replace-device model is
 * reset and then its observers are notified. Anything else is a usage error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.utils.LangUtils;

public class ReplaceDeviceCommand extends AServiceCommand {
    private final static String ABORT = "abort";

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        final String command = getArgument(0, true, args);
        if (LangUtils.hasValue(command) && LangUtils.equals(ABORT, command)) {
            // Reset the model...
            app.getModel().getReplaceDeviceModel().reset();
            // .. and notify observers
            app.getModel().getReplaceDeviceModel().notifyObservers();
        } else {
            result.setUsageError();
        }
    }

}
