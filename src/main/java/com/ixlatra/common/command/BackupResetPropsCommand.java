/*
 * Works on the backup entity chosen by the arguments and rebuilds its manifest statistics once the
 * reset properties are stored.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.BackupArchiveProperties;

import java.io.IOException;

/**
 * Resets the archive properties, keeping the last backup and last completed backup timestamps.
 */
public class BackupResetPropsCommand extends ClientBackupCommand {

	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		final BackupEntity be = getBackupEntity(args);
		if (be != null) {
			try {
				final BackupArchiveProperties props = be.getManifestMgr().getProperties();
				// Both timestamps are read before reset and written back after it, so they keep
				// their values through the reset. The store call persists the result before
				// initStats runs.
				final long lastBackupTimestamp = props.getLastBackupTimestamp();
				final long lastCompletedCheckTimestamp = props.getLastCompletedBackupTimestamp();
				props.reset();
				props.setLastBackupTimestamp(lastBackupTimestamp);
				props.setLastCompletedBackupTimestamp(lastCompletedCheckTimestamp);
				props.store();
				be.getManifestMgr().initStats();
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
