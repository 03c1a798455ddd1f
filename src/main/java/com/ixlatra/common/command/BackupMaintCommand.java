/*
 * Starts archive maintenance for the backup entity chosen by the arguments. For a client-side
 * entity it maintains the archive directly, but only while connected. For a server-side entity it
 * may first change stored archive properties according to optional flags, then queues a
 * maintenance job with the maintenance manager. The optional arguments are positional and nested,
 * so each one is read only when every earlier one is present.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.ServerManifestManager;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupMaintCommand extends ClientBackupCommand {

	private static final Logger log = LoggerFactory.getLogger(BackupMaintCommand.class);

	@Override
	public void execute(final CommandResult result, final String... args) throws Exception {
		final BackupEntity be = getBackupEntity(args);
		if (be != null) {
			if (be.isBackupClient()) {
				// maintain the target now...
				final BackupClient target = (BackupClient) be;
				// A disconnected client is only logged; no maintenance runs and nothing is queued.
				if (target.isConnected()) {
					target.maintainArchive(false);
				} else {
					log.warn("BackupTarget NOT CONNECTED running backup.maint," + be);
				}
			} else {
				// send a maint request for this source
				final BackupServer source = (BackupServer) be;
				boolean required = false;
				DataKeyInfo dataKeyInfo = null;
				try {
					// Argument order from the fourth onward: verifySourceLength, verifyRestore,
					// required, resetReduceState, then a key spec of the form TYPE=info. Each
					// property flag is set and stored only when true, so passing false never
					// clears an earlier setting.
					if (args.length >= 4) {
						final boolean verifySourceLength = Boolean.parseBoolean(args[3]);
						if (verifySourceLength) {
							log.info("backup.maint Setting verifySourceLength to true. " + be);
							final BackupArchiveProperties props = ((ServerManifestManager) source.getManifestMgr()).getProperties();
							props.setVerifySourceLength(true).store();
						}

						if (args.length >= 5) {
							final boolean verifyRestore = Boolean.parseBoolean(args[4]);
							if (verifyRestore) {
								log.info("backup.maint Setting verifyRestore to true. " + be);
								final BackupArchiveProperties props = ((ServerManifestManager) source.getManifestMgr()).getProperties();
								((BackupServerProperties)props).setVerifyRestore(true).store();
							}

							if (args.length >= 6) {
								required = Boolean.parseBoolean(args[5]);
								if (required) {
									log.info("backup.maint Required is true. " + be);
								}

								if (args.length >= 7) {
									final boolean resetReduceState = Boolean.parseBoolean(args[6]);
									if (resetReduceState) {
										// Stops maintenance and waits one second before the reduce
										// state is set to OFF and stored.
										app.getBackup().getMaintenanceManager().stop();
										Thread.sleep(1000);
										log.info("backup.maint Resetting reduce state. " + be);
										final BackupArchiveProperties props = ((ServerManifestManager) source.getManifestMgr()).getProperties();
										props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
									}

									if (args.length >= 8) {
										// Specify a DataKeyInfo as TYPE=info
										dataKeyInfo = getDataKeyInfo(args[7]);
										log.info("backup.maint Specifying dataKeyInfo=" + dataKeyInfo);

									}
								}
							}
						}
					}

					// When the optional arguments are absent, the job is queued with required
					// false and dataKeyInfo null. Any exception along the way, including one from
					// a property store, is wrapped and logged instead of thrown.
					app.getBackup().getMaintenanceManager().addMaintJob(be.getSourceId(), be.getTargetId(), true, true,
							required, dataKeyInfo);
				} catch (final Exception e) {
					final DebugException d = new DebugException("Exception running maint " + e + ", " + source, e);
					log.warn(d.getMessage(), d);
				}
			}
		}
	}

	/**
	 * Splits only at the first "=", so "X=a=b" gives type text "X" and info "a=b". Returns null
	 * when there is no "=" or when the type text is not a SecurityKeyType constant name.
	 */
	private static DataKeyInfo getDataKeyInfo(final String arg) {
		final String[] params = arg.split("=", 2);
		if (params.length == 2) {
			try {
				final SecurityKeyType type = SecurityKeyType.valueOf(params[0]);
				final String info = params[1];
				return new DataKeyInfo(type, info);
			} catch (final Exception e) {
				log.warn("Invalid security key type! " + e);
				return null;
			}
		}
		return null;
	}
}
