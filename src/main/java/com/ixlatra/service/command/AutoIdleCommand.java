/*
 * Service command that triggers the backup controller's auto-idle step, ignoring its arguments and
 * leaving the result untouched.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class AutoIdleCommand extends AServiceCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        app.getBackupController().autoIdle();
    }

}
