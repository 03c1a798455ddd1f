/*
 * Adjusts the backup controller's system sleep check. No arguments, "reset" in any case, or a
 * number of zero or less all reset it. A positive number sets the sleep minutes, so "15" gives 15
 * and "-3" resets. Two or more arguments produce a usage error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class SleepCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(SleepCommand.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length == 1) {
            if (args[0].equalsIgnoreCase("reset")) {
                this.app.getBackupController().getSystemSleepCheck().reset();
            } else {
                try {
                    int min = Integer.parseInt(args[0]);
                    if (min > 0) {
                        this.app.getBackupController().getSystemSleepCheck().setSleepMinutes(min);
                    } else {
                        this.app.getBackupController().getSystemSleepCheck().reset();
                    }
                } catch (NumberFormatException e) {
                    log.warn("Unable to set sleep minutes, " + e.getMessage(), e);
                }
            }
        } else if (args.length == 0) {
            this.app.getBackupController().getSystemSleepCheck().reset();
        } else {
            result.setError(CPErrors.Command.USAGE);
        }
    }
}
