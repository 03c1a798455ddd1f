/*
 * Asks the backup service to disconnect a source and target pair, then logs whether the disconnect
 * happened.
 */
package com.ixlatra.common.command;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Arguments: &lt;target&gt; &lt;sourceGuid&gt; &lt;targetGuid&gt;
 */
public class BackupDisconnectCommand extends ClientBackupCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupDisconnectCommand.class);

	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		// All three arguments are required. Fewer than three raises
		// ArrayIndexOutOfBoundsException, and a non-numeric guid raises NumberFormatException;
		// both propagate out of execute.
		final boolean target = Boolean.parseBoolean(args[0]);
		final long sourceGuid = Long.parseLong(args[1]);
		final long targetGuid = Long.parseLong(args[2]);

		final boolean disconnected = app.getBackup().disconnect(target, sourceGuid, targetGuid);
		log.info("backup.disconnect: disconnected=" + disconnected + ", target=" + target + ", sourceGuid=" + sourceGuid
				+ ", targetGuid=" + targetGuid);
	}
}
