/*
 * Service command that starts a rescan of backup sets, reading an optional set id and an optional
 * check-for-deletes flag from its arguments in any order.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class BackupScanCommand extends AServiceCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {

        boolean checkForDeletes = false;
        Long backupSetId = null;
        for (final String arg : args) {
            if (backupSetId == null) {
                try {
                    // The first argument that parses as a long becomes the set id. For example,
                    // args "true 5" give id 5 with checkForDeletes true, while "x" leaves both
                    // unset.
                    backupSetId = Long.valueOf(arg);
                    continue;
                } catch (final NumberFormatException e) {
                    // OK
                }
            }
            if (!checkForDeletes) {
                checkForDeletes = Boolean.parseBoolean(arg);
            }
        }

        // Without an id, the array passed to rescan holds a single null element.
        app.getBackupController().getBackupSetsManager().rescan(checkForDeletes, true, new Long[] { backupSetId });
    }

}
