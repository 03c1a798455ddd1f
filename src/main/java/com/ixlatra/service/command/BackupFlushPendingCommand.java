/*
 * Service command that flushes scheduled files through the backup sets manager, passing 0L;
 * arguments are ignored and no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class BackupFlushPendingCommand extends AServiceCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        app.getBackupController().getBackupSetsManager().flushScheduledFiles(0L);
    }
}
