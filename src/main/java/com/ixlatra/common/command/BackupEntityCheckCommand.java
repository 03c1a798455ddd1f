/*
 * Runs the backup service's entity check directly, without looking up any backup entity.
 */
package com.ixlatra.common.command;

public class BackupEntityCheckCommand extends ClientBackupCommand {

	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		app.getBackup().performBackupEntityCheck();
	}
}
