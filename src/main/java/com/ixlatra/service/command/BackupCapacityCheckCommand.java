/*
 * Service command that runs the backup controller's capacity check once on demand, ignoring any
 * arguments and the result.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class BackupCapacityCheckCommand extends AServiceCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        app.getBackupController().getCapacityCheck().performCheck();
    }

}
