/*
 * Tracks one sync session for a backup entity and gives subclasses the checks they need while it
 * runs. open stores the session timestamp and the validity flags sent with it and marks the
 * handler open; close marks it closed, and a new handler starts closed. While closed, incoming
 * messages fail confirmSync, sendMessage drops outgoing messages, and the shared SyncControl
 * throws SyncStopped so that work using it stops at its next check. While open, each check
 * throttles through the entity's throttler, and messages whose sync timestamp differs from the one
 * given to open are still rejected.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.message.manifest.sync.ABackupSyncMessage;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.ThrottlerManager;

import java.io.IOException;

/**
 * Abstract class for Sync handlers.
 */
public abstract class SyncHandler<T extends BackupEntity> {

	private static final Logger log = LoggerFactory.getLogger(SyncHandler.class);

	protected final T backupEntity;
	private final String idPair;

	// Stuff we get from agent on OPEN
	protected boolean txValid;
	/**
	 * close leaves these unchanged, so they keep the values from the last open.
	 */
	protected boolean bmfValid;
	protected boolean propsValid;
	protected boolean pathsValid;
	protected long timestamp;

	// SyncHandler state
	private boolean closed = true;

	/**
	 * Throttles each SyncControl check while the handler is open, and its info appears in
	 * toString.
	 */
	private final ThrottlerManager.ThrottlerInstance throttlerInstance;

	/**
	 * One control shared by all work in this handler; it reads the closed flag at every check, so
	 * closing takes effect without replacing it.
	 */
	protected final SyncControl control;

	public SyncHandler(T backupEntity) {
		this.backupEntity = backupEntity;
		// Log prefix is "BT-" for a BackupClient and "BS-" for any other entity, followed by the
		// entity's id pair.
		idPair = (backupEntity instanceof BackupClient ? "BT-" : "BS-") + backupEntity.getIdPair();
		throttlerInstance = backupEntity.getThrottlerInstance();
		control = new SyncControl();
		log.trace("SyncHandler: Constructed. " + idPair);
	}

	protected abstract ManifestManager mgr();

	protected ClientManifest2 openAndConfirmManifest() {
		ClientManifest2 manifest = mgr().openManifest();
		// On a null manifest the entity is told it is not ready and the sync is closed, but null
		// is still returned, so callers must check for it.
		if (manifest == null) {
			log.info(msg("Manifest NOT initialized during sync, sending NOT READY and closing sync."));
			backupEntity.backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
			close();
		}
		return manifest;
	}

	public synchronized boolean close() {
		boolean changed = false;
		// Returns true only when this call moved the handler from open to closed; repeated calls
		// return false.
		if (!closed) {
			closed = true;
			changed = true;
			log.debug(msg("SyncHandler CLOSED"));
		}
		return changed;
	}

	public synchronized void open(long syncTimestamp, boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid)
			throws IOException {
		closed = false;
		this.timestamp = syncTimestamp;
		this.txValid = txValid;
		this.bmfValid = bmfValid;
		this.propsValid = propsValid;
		this.pathsValid = pathsValid;
		// Opening counts as activity on the entity, as each sent message does.
		backupEntity.setValidateTime();
		log.debug(msg("SyncHandler: OPENED."));
	}

	protected boolean confirmMessage(ABackupSyncMessage message) {
		// The message's simple class name serves as the label in the log lines.
		return confirmSync(message.getClass().getSimpleName(), message.getSyncTimestamp());
	}

	protected boolean confirmSync(String msg, long syncTimestamp) {
		if (closed) {
			log.info(msg("SyncHandler CLOSED while receiving " + msg));
			return false;
		}
		// A message from another sync carries a different timestamp and is rejected even while the
		// handler is open.
		if (syncTimestamp != timestamp) {
			log.warn(msg("Sync timestamp DOES NOT MATCH current sync! syncTimestamp=" + syncTimestamp + ", " + msg));
			return false;
		}
		return true;
	}

	protected void sendMessage(IMessage message) throws MessageException {
		// Messages sent while closed are logged and dropped; nothing is thrown.
		if (closed) {
			log.info(msg("SyncHandler is CLOSED sending message=" + message));
			return;
		}
		backupEntity.setValidateTime();
		backupEntity.sendMessage(message);
	}

	/**
	 * Do NOT change "site local" mode if the backup manager is a
	 * hosted destination or a restore is in progress
	 *
	 * @return true if the backup group was marked as site local.
	 */
	protected boolean setSiteLocalIfAppropriate() {
		TargetBackupManager backupManager = backupEntity.getBackupManager();
		if (backupManager.isHostedDestination() || backupManager.isRemoteRestoreInProgress())
			return false;
		else {
			boolean siteLocal = backupEntity.isSiteLocal();
			// The entity's own site-local value is pushed to the backup manager and also returned.
			backupManager.setCurrentBackupEntitySiteLocal(siteLocal, "Sync started for " + backupEntity);
			return siteLocal;
		}
	}

	/**
	 * Do NOT reset the "site local" mode if the backup manager is a
	 * hosted destination or a restore is in progress
	 */
	protected void resetSiteLocalIfAppropriate() {
		// Only an open handler clears the mode, so calling this after close leaves the manager as
		// it is.
		if (!closed) {
			TargetBackupManager backupManager = backupEntity.getBackupManager();
			if (!backupManager.isHostedDestination() && !backupManager.isRemoteRestoreInProgress()) {
				backupManager.setCurrentBackupEntitySiteLocal(false, "Sync done for " + backupEntity);
			}
		}
	}

	protected final void markAsValidated(ClientManifest2 manifest) throws IOException {
		log.info(msg("MARKING MANIFEST AS VALIDATED."));
		// The manifest is stamped with the timestamp given to open, not the current time.
		manifest.manifestValidated(timestamp);
	}

	protected String dumpName(String suffix) {
		// For example, timestamp 1000 and suffix ".csv" give ".1000.csv".
		return "." + timestamp + suffix;
	}

	protected String msg(String msg) {
		// Each log line ends with toString, so the timestamp, flags and throttler info appear in
		// every message.
		return "SYNC::" + idPair + ": " + msg + "; " + this;
	}

	protected static boolean fine() {
		return log.isDebugEnabled();
	}

	protected static boolean finest() {
		return log.isTraceEnabled();
	}

	protected void logAndClose(String msg, Throwable e) {
		backupEntity.logAndClose(msg, e);
	}

	protected void logAndCloseWithManifestCheck(String msg, Throwable e) {
		backupEntity.logAndCloseWithManifestCheck(msg, e);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		sb.append("timestamp=").append(timestamp);
		sb.append(", txValid=").append(txValid);
		sb.append(", bmfValid=").append(bmfValid);
		sb.append(", propsValid=").append(propsValid);
		sb.append(", pathsValid=").append(pathsValid);
		sb.append(", throttler=").append(throttlerInstance.getInfo());
		sb.append("]");
		return sb.toString();
	}

	protected class SyncControl implements Control {
		@Override
		public void check() throws ControlException {
			if (closed) {
				log.info(msg("SyncHandler is CLOSED."));
				// Throwing stops the caller mid-work, and the throttle is skipped once the handler
				// is closed.
				throw new SyncStopped();
			}
			throttlerInstance.throttle();
		}
	}

	protected static class SyncStopped extends ControlException {
		private static final long serialVersionUID = -535534304569792412L;
	}

}
