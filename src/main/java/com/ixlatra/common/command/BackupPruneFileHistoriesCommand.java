/*
 * Prunes the file histories of the backup source found for a source and target guid pair.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupServer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupPruneFileHistoriesCommand extends ClientBackupCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupPruneFileHistoriesCommand.class);

	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		// Requires exactly two arguments, and any other count does nothing. Both guids must parse
		// as longs or execute throws NumberFormatException, and a source that cannot be found is
		// only logged.
		if (args.length == 2) {
			final long sourceGuid = Long.parseLong(args[0]);
			final long targetGuid = Long.parseLong(args[1]);

			final BackupServer bs = getBackupSource(sourceGuid, targetGuid);
			if (bs != null) {
				bs.pruneFileHistories();
			} else {
				log.info("BackupSource NOT FOUND running pruneFileHistories service command! sourceGuid=" + sourceGuid
						+ ", targetGuid=" + targetGuid);
			}
		}
	}
}
