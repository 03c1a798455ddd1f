/*
 * Service command that makes one backup client replace its manifest, chosen by the target guid in
 * the first argument. With no arguments it sets a usage error; an unknown guid does nothing.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.BackupClient;

public class BackupReplaceCommand extends AServiceCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        if (args.length >= 1) {
            // A non-numeric guid throws NumberFormatException out of execute instead of setting a
            // usage error.
            final long targetGuid = Long.parseLong(args[0]);
            final BackupClient target = app.getBackupController().getBackupClient(targetGuid);
            if (target != null) {
                target.replaceManifest();
            }
        } else {
            result.setError(CPErrors.Command.USAGE);
        }
    }

}
