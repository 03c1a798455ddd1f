/*
 * Starts the migration backup job on a CPService; any other app type gets an UNKNOWN command
 * error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.CPService;

public class MigrationRunBackupJobCommand extends ACommonCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {

        // The backup call sets no result, so success returns an empty result.
        if (app instanceof CPService) {
            CPService cpService = (CPService) app;
            cpService.getMigrationService().backup();
        } else {
            result.setError(CPErrors.Command.UNKNOWN);
        }
    }

}
