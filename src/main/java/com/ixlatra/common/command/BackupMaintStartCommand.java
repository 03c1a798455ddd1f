/*
 * Starts the backup service's maintenance manager, whatever arguments are given.
 */
package com.ixlatra.common.command;

public class BackupMaintStartCommand extends ClientBackupCommand {
	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		app.getBackup().getMaintenanceManager().start();
	}
}
