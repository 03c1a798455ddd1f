/*
 * Stops the backup service's maintenance manager, whatever arguments are given.
 */
package com.ixlatra.common.command;

public class BackupMaintStopCommand extends ClientBackupCommand {
	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		app.getBackup().getMaintenanceManager().stop();
	}
}
