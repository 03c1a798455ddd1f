/*
 * Pauses backup to one target GUID, optionally for a single backup set, by passing a resume time
 * to the UI layer. Fewer than two arguments is a usage error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

public class PauseTargetCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(PauseTargetCommand.class);

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        if (args.length >= 2) {
            try {
                long guid = Long.parseLong(args[0]);
                int minutes = Integer.parseInt(args[1]);
                long durationInMillis = minutes * Time.MINUTE;
                // Zero or negative minutes give a resume time of 0 rather than a past time.
                long resumeTime = durationInMillis > 0 ? Time.getNowInMillis() + durationInMillis : 0;
                Long backupSetId = null;
                if (args.length > 2) {
                    backupSetId = new Long(args[2]);
                }
                app.getUI().pauseBackupTarget(guid, backupSetId, resumeTime, null);
            } catch (Exception e) {
                log.warn("Unable to pause target via command. " + e.getMessage(), e);
            }
        } else {
            result.setError(CPErrors.Command.USAGE);
        }
    }

}
