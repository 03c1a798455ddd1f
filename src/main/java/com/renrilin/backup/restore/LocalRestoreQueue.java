package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Counter;

public class LocalRestoreQueue extends RestoreQueue {

	private static final Logger log = LoggerFactory.getLogger(LocalRestoreQueue.class);

	private static final long RATE_INTERVAL = 10000;

	private RestoreStats localRestoreStats;

	private final Counter ioCounter = new Counter(5000, 30);
	private long nextIoCheck = System.currentTimeMillis();
	/**
	 * Counts rate refreshes; every sixth one is logged at debug level, about once a minute with
	 * the 10 second interval.
	 */
	private int ioCheckCount;


	/**
	 * Read once at construction from the backup manager; when false, shouldSkipFile never skips.
	 */
	private final boolean hostedDestination;


	public LocalRestoreQueue(BackupServer backupSource, ManifestManager manifestManager, RestoreJob restoreJob) {
		super(backupSource, manifestManager, restoreJob);
		this.hostedDestination = backupSource.getBackupManager().isHostedDestination();
	}


	public RestoreStats getLocalRestoreStats() {
		return this.localRestoreStats;
	}


	@Override
	protected RestoreResult processRestoreTodo(RestoreHandler restoreHandler) throws QueueNotRunning, Exception {
		return restoreHandler.executeLocalRestore();
	}


	@Override
	protected void kill(String msg, Throwable e) {
		super.kill(msg, e);
		backupSource.stopLocalRestore(false, 0);
	}


	@Override
	protected boolean isOk() {
		// Local restores have no authorization precondition, unlike the remote queue, which checks
		// isAuthorized.
		return true;
	}


	@Override
	protected boolean shouldSkipFile(IBackupFile backupFile) {
		// dont skip files for local destination mode
		if (!hostedDestination)
			return false;
		// only restore files that are downloadable, else de-select
		if (backupFile.isDirectory() || backupFile.isFile() || backupFile.isResourceFile()) {
			// In hosted mode only directories, files and resource files are kept; any other entry
			// returns true and is deselected.
			return false;
		} else {
			// de-select this item
			return true;
		}
	}


	@Override
	protected void restoreStarted(RestoreJob job) throws Exception {
		// A null job only logs, so no stats are created here, yet the later callbacks rely on
		// them.
		if (job != null) {
			this.localRestoreStats = new RestoreStats(this.backupSource.getSourceId(), this.backupSource.getTargetId(),
					this.backupSource.isBackupClient());
			this.localRestoreStats.init(job);
			// Resetting the counter makes the rates reflect only this restore.
			this.ioCounter.reset();
			log.info("-->> Local Restore STARTED! " + localRestoreStats.toProgressString() + ", " + job);
			backupSource.sendEvent(new RestoreStartedEvent(backupSource, job));
		} else {
			log.info("Local Restore started but already cancelled, instructions are null! " + this);
		}
	}


	@Override
	protected void restoreStopped(boolean completed, boolean error) throws Exception {
		RestoreStats rs = getLocalRestoreStats();
		// Completion is recorded with this restore's problem and failed-checksum counts.
		restoreJob.setCompleted(completed, rs.getProblemCount(), rs.getFailedChecksumCount());
		// do not retry error out right away
		if (error) {
			log.info("Local restore stopped due to error, delaying resume time by 1 hour");
			restoreJob.setErrorDelay();
		}

		this.localRestoreStats.stopped(restoreJob);
		log.info("-->> Local Restore " + ((restoreJob.isCompleted()) ? "COMPLETED" : "STOPPED") + "! "
				+ localRestoreStats.toProgressString() + ", " + restoreJob);
		// Refreshes the rates one last time if the interval has passed, so the stopped event
		// carries current stats.
		gatherIoRate();
		backupSource.sendEvent(new RestoreStoppedEvent(backupSource, this.localRestoreStats, restoreJob));
	}


	@Override
	protected void notifyFileRestoreStarted(SecureFileVersion secureFileVersion) throws Exception {
		long numSourceBytes = secureFileVersion.getVersion().getSourceLength();

		FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());
		this.localRestoreStats.setCurrentFile(fileVersion.getPath(), numSourceBytes);
	}


	@Override
	public void trackRestoreData(BackupData backupData) {
		localRestoreStats.restoreBackupData(backupData);
		long numSourceBytes = backupData.getSourceLength();
		ioCounter.add(numSourceBytes, System.currentTimeMillis());
		gatherIoRate();
	}


	@Override
	protected void notifyFileRestoreDone(SecureFileVersion secureFileVersion) throws Exception {
		this.localRestoreStats.fileRestoreDone(secureFileVersion);

		// Storing the last file id and the totals on the job after every file keeps the job's
		// progress current as the restore proceeds.
		restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
		restoreJob.setNumBytesRestored(localRestoreStats.getNumBytesRestored());
		restoreJob.setNumFilesRestored(localRestoreStats.getNumFilesRestored());

		FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());
		// Directories update the stats and the job but raise no done event.
		if (!fileVersion.isDirectory()) {
			backupSource.sendEvent(new FileRestoreDoneEvent(backupSource, fileVersion));
		}
		gatherIoRate();
	}


	@Override
	protected void notifyFileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) throws Exception {
		FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());

		// A null result is replaced by a failed, unknown-problem result for the file's source
		// path, so the stats always receive a result.
		if (result == null) {
			result = new RestoreResult(false, fileVersion.getBackupFile().getSourcePath());
			result.setProblemUnknown();
		}

		// The failed event is sent only when the stats report that they added the result.
		if (this.localRestoreStats.addProblemResult(result)) {
			backupSource.sendEvent(new FileRestoreFailedEvent(backupSource, fileVersion));
		}

		gatherIoRate();
	}


	private void gatherIoRate() {
		long now = System.currentTimeMillis();
		if (now >= nextIoCheck) {
			// Example: a call at t=0 refreshes and sets the next check to t=10000; calls before
			// that time do nothing.
			nextIoCheck = now + RATE_INTERVAL;

			// current rate
			double ioRate = ioCounter.getRate();
			// average rate
			double ioAvgRate = ioCounter.getAverageRate();

			// local restore stats
			this.localRestoreStats.setSendRateInBytesPerSec(ioAvgRate);
			// Both the send and receive rates are set to the same average; the current rate is
			// used only in the debug log.
			this.localRestoreStats.setReceiveRateInBytesPerSec(ioAvgRate);

			ioCheckCount++;

			if (ioCheckCount >= 6) {
				if (log.isDebugEnabled())
					log.debug("LOCAL RESTORE IO:: " + this.backupSource.getIdPair() + " io(cur:avg)=" + ioRate + ":"
							+ ioAvgRate);
				ioCheckCount = 0;
			}
		}
	}


	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("LocalRestoreQueue@").append(this.hashCode()).append("[ ");
		buffer.append(super.toString());
		buffer.append("]");
		return buffer.toString();
	}

}
