package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntity;

/**
 * The optional fourth argument (deep) defaults to false; set it to true for a deep verification.
 */
public class BackupVerifyBlockManifestCommand extends ClientBackupCommand {

	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		final BackupEntity be = getBackupEntity(args);
		if (be != null) {
			boolean deep = false;
			if (args.length > 3) {
				// Any value other than "true" keeps the shallow check.
				deep = Boolean.parseBoolean(args[3]);
			}
			be.verifyBlockManifest(deep);
		}
	}
}
