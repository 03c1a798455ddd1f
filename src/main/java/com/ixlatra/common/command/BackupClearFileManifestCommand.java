/*
 * Clears the file manifest of the backup entity chosen by the arguments. The manifest is opened
 * first and is closed afterwards whether or not the clear succeeds.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

public class BackupClearFileManifestCommand extends ClientBackupCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupClearFileManifestCommand.class);

	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		final BackupEntity be = getBackupEntity(args);
		if (be != null) {
			// Force an fmf clearout.
			final ClientManifest2 manifest = be.getManifestMgr().openManifest();
			// A null manifest means it could not be opened, so the clear is skipped and only
			// logged.
			if (manifest != null) {
				try {
				    manifest.getFileManifest().clear();
				} catch (final IOException e) {
					// An IOException from the clear is logged rather than thrown, and the finally
					// block still closes the manifest so it is not left open.
					log.warn("Exception clearing file manifest " + e + ", " + be, e);
				} finally {
					be.getManifestMgr().closeManifest(manifest);
				}
			} else {
				log.info("Failed to open Manifest during FMF clear...skipping");
			}
		}
	}
}
