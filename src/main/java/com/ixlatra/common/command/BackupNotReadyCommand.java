/*
 * Marks the backup source for a source and target guid pair as not ready, passing along a reason
 * code.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupNotReadyCommand extends ClientBackupCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupNotReadyCommand.class);

	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		// Acts only on exactly three arguments: source guid, target guid and a BackupNotReadyCode
		// name. Any other count does nothing, while a bad number or code name throws out of
		// execute.
		if (args.length == 3) {
			boolean ready = false;
			final long sourceGuid = Long.parseLong(args[0]);
			final long targetGuid = Long.parseLong(args[1]);
			final BackupNotReadyCode code = BackupNotReadyCode.valueOf(args[2]);

			final BackupServer backupSource = getBackupSource(sourceGuid, targetGuid);
			if (backupSource != null) {
				backupSource.backupNotReady(code);
			} else {
				log.info("BackupSource NOT FOUND running backup.ready/notRead service command! sourceGuid=" + sourceGuid
						+ ", targetGuid=" + targetGuid);
			}
		}
	}
}
