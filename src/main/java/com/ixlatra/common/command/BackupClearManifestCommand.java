/*
 * Clears the whole manifest of the backup entity chosen by the arguments, and does nothing when no
 * entity is found.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntity;

public class BackupClearManifestCommand extends ClientBackupCommand {

	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		final BackupEntity be = getBackupEntity(args);
		if (be != null) {
			be.clearManifest();
		}
	}
}
