/*
 * Resumes the backup system through the backup controller.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class ResumeSystemCommand extends AServiceCommand {
    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        app.getBackupController().resumeSystem();
    }
}
