/*
 * Sets or clears the out-of-space state of the backup source for a source and target guid pair.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupOutOfSpaceCommand extends ClientBackupCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupOutOfSpaceCommand.class);

	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		// Fewer than two arguments does nothing, and a source that cannot be found is only logged.
		if (args.length >= 2) {
			final long sourceGuid = Long.parseLong(args[0]);
			final long targetGuid = Long.parseLong(args[1]);

			final BackupServer backupSource = getBackupSource(sourceGuid, targetGuid);
			if (backupSource != null) {
				// With exactly two arguments the stats stay null and are passed that way. A third
				// argument must name an OutOfSpaceReason constant and builds stats with an
				// allotted value of 10.
				OutOfSpaceStats oos = null;
				if (args.length >= 3) {
					final String reason = args[2];
					oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.valueOf(reason));
					oos.setAllotted(10);
				}

				backupSource.setOutOfSpace(oos);
			} else {
				log.info("BackupSource NOT FOUND running backup.outOfSpace service command! sourceGuid=" + sourceGuid
						+ ", targetGuid=" + targetGuid);
			}
		}
	}
}
