/*
 * Tells the backup controller to force idle; parameters are ignored and no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class ForceIdleCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... params) throws Exception {
        app.getBackupController().forceIdle();
    }

}
