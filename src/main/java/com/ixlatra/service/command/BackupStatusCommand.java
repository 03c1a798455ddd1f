/*
 * Optionally sets the configured backup status from the first argument, then resets the backup
 * controller's status check on every path.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.util.CPRule;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Locale;

public class BackupStatusCommand extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(BackupStatusCommand.class);

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        // With no arguments the stored status stays unchanged and only the reset below runs.
        if (args.length > 0) {
            // Upper-cased to match enum constant names, so input is case-insensitive.
            final String newStatusValue = args[0].toUpperCase(Locale.ROOT);
            try {
                final CPRule.BackupStatus newStatus = CPRule.BackupStatus.valueOf(newStatusValue);
                app.getConfig().serviceBackup.backupStatus.set(newStatus);
            } catch (final IllegalArgumentException e) {
                // A name matching no constant is only logged, the config keeps its prior value,
                // and execution continues to the reset.
                log.warn("Unknown BackupStatus: " + newStatusValue);
            }
        }
        app.getBackupController().resetBackupStatusCheck();
    }

}
