/*
 * Pauses the whole backup system for a number of minutes, one day by default, through the backup
 * controller.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class PauseSystemCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(PauseSystemCommand.class);

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        // One day is 86,400,000 ms.
        long durationInMillis = 24 * 60 * 60 * 1000; // default to pause for one day
        if (args.length > 0) {
            // Only a single argument is parsed; two or more arguments keep the one-day default. An
            // unparsable value is logged and the default is still applied.
            if (args.length == 1) {
                try {
                    int minutes = Integer.parseInt(args[0]);
                    // The long factor keeps the multiplication from overflowing an int; 90 minutes
                    // gives 5,400,000 ms.
                    durationInMillis = minutes * 60000L;
                } catch (NumberFormatException e) {
                    log.warn("Unable to pause system via command. " + e.getMessage(), e);
                }
            }
        }

        app.getBackupController().pauseSystem(durationInMillis);
    }

}
