/*
 * Runs a block manifest diagnosis on the backup entity chosen by the arguments, controlled by two
 * optional flags.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntity;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupDiagnoseBlockManifestCommand extends ClientBackupCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupDiagnoseBlockManifestCommand.class);

	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		final BackupEntity be = getBackupEntity(args);
		if (be != null) {
			boolean verifyChecksums = false;
			boolean dumpToCSV = false;
			// The flags are the fourth and fifth arguments and both default to false. The fifth is
			// read only when the fourth is present, and any text other than "true" (case ignored)
			// counts as false.
			if (args.length > 3) {
				verifyChecksums = Boolean.parseBoolean(args[3]);
				if (args.length > 4) {
					dumpToCSV = Boolean.parseBoolean(args[4]);
				}
			}
			log.info("Diagnose BMF command: verifyChecksums=" + verifyChecksums + ", dumpToCSV=" + dumpToCSV + ", " + be);

			be.diagnoseBlockManifest(verifyChecksums, dumpToCSV);
		}
	}
}
