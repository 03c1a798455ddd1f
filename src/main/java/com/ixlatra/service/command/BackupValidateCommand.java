package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.BackupClient;

public class BackupValidateCommand extends AServiceCommand {

    /**
     * Without args, validates all backup clients. With one arg, validates the manifest
     * of the backup client with that target guid.
     *
     * @param result
     * @param args
     * @throws Exception
     */
    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        // Two or more args do nothing; a non-numeric single arg throws NumberFormatException.
        if (args.length == 0) {
            app.getBackupController().validateClients();
        } else if (args.length == 1) {
            final long targetGuid = Long.parseLong(args[0]);
            final BackupClient target = app.getBackupController().getBackupClient(targetGuid);
            if (target != null) {
                target.validateManifest();
            }
        }
    }

}
