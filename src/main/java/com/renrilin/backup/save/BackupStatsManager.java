package com.renrilin.backup.save;

import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Counter;

/**
 * The backup stats manager knows how to manipulate and update the backup stats. This is an internal class to the backup
 * engine.
 */
public final class BackupStatsManager {
	private final static Logger log = LoggerFactory.getLogger(BackupQueue.class);

	private final BackupClientStats stats;
	private final Counter comCounter;

	public BackupStatsManager(BackupClientStats stats) {
		// The counter averages completed bytes to give the session's effective rate; the first
		// sample is discarded by setNumToThrowAway(1).
		this.comCounter = new Counter(5000, 30);
		this.stats = stats;
		this.comCounter.setNumToThrowAway(1);
	}

	final BackupClientStats getStats() {
		return stats;
	}

	/**
	 * Number of files/bytes scanned.
	 */
	final void updateScan(Long backupSetId, boolean scanning, int numFiles, long numBytes) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.setScanning(scanning);
		fts.setNumFilesScanned(numFiles);
		fts.setNumBytesScanned(numBytes);
	}
	
	/**
	 * Set fileCheck for this backup set.
	 */
	final void setFileCheck(Long backupSetId, boolean fileCheck) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.setFileCheck(fileCheck);
	}
	
	/*
	 * Deletes the filetodostats for the provided backup set id
	 */
	final void deleteFileTodoStats(Long backupSetId) {
		stats.removeFileTodoStats(backupSetId);
	}
	
	/*
	 * Resets all values for the filetodostats for the provided ID
	 */
	final void resetFileTodoStats(Long backupSetId) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.resetFileTodoStats();
	}

	final void clearRetries(Long backupSetId) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.setNumRetries(0);
	}

	final void adjustNumRetries(Long backupSetId, int adjustment) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.adjustNumRetries(adjustment);
	}

	final void adjustSessionDeltaSummary(DeltaBlockStats deltaBlockStats) {
		stats.getSessionDeltaBlockStats().append(deltaBlockStats);
	}

	/**
	 * Sets the initial file todo set info.
	 */
	final void setFileTodoSetInfo(Long backupSetId, FileTodoSet fileTodoSet) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.adjustNumRemainingFilesToBackup(fileTodoSet.getNumTodos());
		fts.adjustNumRemainingSourceBytes(fileTodoSet.getNumSourceBytes());
	}

	/**
	 * Adds source stats about a todo file.
	 */
	final void addFileTodoIndex(Long backupSetId, FileTodoIndex fileTodoIndex) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.adjustNumRemainingFilesToBackup(1);
		long numSourceBytes = fileTodoIndex.getSourceLength();
		fts.adjustNumRemainingSourceBytes(numSourceBytes);
	}

	/**
	 * Removes source stats about a todo file that were previously added to the collected stats.
	 */
	final void removeFileTodoIndex(Long backupSetId, FileTodoIndex fileTodoIndex) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.adjustNumRemainingFilesToBackup(-1);
		long numSourceBytes = fileTodoIndex.getSourceLength();
		fts.adjustNumRemainingSourceBytes(-numSourceBytes);
	}

	/**
	 * Removes an in-progress file todo and corrects the session bytes completed for it.
	 */
	final void removeInProgressFileTodo(Long backupSetId, FileTodo todo) {
		removeFileTodoIndex(backupSetId, todo.getFileTodoIndex());
		long bytesCompleted = todo.getNumSourceBytesCompleted();
		if (todo.isDoneSending()) {
			long bytesTodo = todo.getFileTodoIndex().getSourceLength();
			if (bytesTodo != bytesCompleted) {
				// For example, if the source length is 1,000 and 900 were counted as completed,
				// 100 more are added.
				adjustSessionSourceBytesCompleted(bytesTodo - bytesCompleted);
			}
		} else {
			adjustSessionSourceBytesCompleted(-bytesCompleted);
		}
		if (finest()) {
			log.trace("removeInProgressFileTodo: STATS=" + stats);
		}
	}

	/**
	 * Adjust amount of user data backed up in this session.
	 */
	final void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
		adjustSessionSourceBytesCompleted(numSourceBytes);
		fileTodo.incrementNumSourceBytesCompleted(numSourceBytes);
		fileTodo.incrementNumSourceBytesAnalyzed(numSourceBytes);
	}

	/**
	 * Adjust amount of source data analyzed for the file todo.
	 */
	synchronized void addBackupData(FileTodo fileTodo, int numSourceBytes) {
		fileTodo.incrementNumSourceBytesAnalyzed(numSourceBytes);
	}

	/**
	 * Adjust amount of user data backed up during this session, and the sent bytes.
	 */
	final void sendBackupData(FileTodo fileTodo, int numActualBytes, int numSourceBytes) {
		fileTodo.incrementNumSourceBytesCompleted(numSourceBytes);
		adjustSessionSourceBytesCompleted(numSourceBytes);
		stats.incrementSessionActualBytesSent(numActualBytes);
		stats.incrementRemoteManifestSize(numActualBytes);
	}

	private final void adjustSessionSourceBytesCompleted(long numBytes) {
		stats.adjustSessionSourceBytesCompleted(numBytes);

		// Only positive amounts feed the rate counter, so corrections that remove bytes lower the
		// total without skewing the average rate.
		if (numBytes > 0) {
			comCounter.add(numBytes, System.currentTimeMillis());
			stats.setSessionCompletedRateInBytesPerSec(comCounter.getAverageRate());
		}
	}

	/**
	 * Sets the file todo being analyzed.
	 */
	void setAnalyzingFileTodo(Long backupSetId, FileTodo fileTodo) {
		stats.getFileTodoStats(backupSetId).setAnalyzingFileTodo(fileTodo);
	}

	/**
	 * Sets the file todo being sent.
	 */
	void setSendingFileTodo(Long backupSetId, FileTodo fileTodo) {
		stats.getFileTodoStats(backupSetId).setSendingFileTodo(fileTodo);
	}

	/**
	 * Get number of source bytes completed in this session.
	 */
	final long getSessionSourceBytesCompleted() {
		return stats.getSessionSourceBytesCompleted();
	}

	/**
	 * Get number of bytes actually sent over the wire in this session.
	 */
	final long getSessionSourceBytesSent() {
		return stats.getSessionActualBytesSent();
	}

	/**
	 * The rate counter is reset along with the run stats so the previous run's rate does not carry
	 * over.
	 */
	final void startBackupRun(Long backupSetId) {
		stats.resetBackupRunStats();
		stats.getFileTodoStats(backupSetId).clearTodos();
		comCounter.reset();
	}

	final void stopBackupRun(Long backupSetId) {
		stats.getFileTodoStats(backupSetId).clearTodos();
		stats.getSessionStopwatch().stop();
	}

	@Override
	public String toString() {
		return "" + stats;
	}

	private static final boolean finest() {
		return log.isTraceEnabled();
	}
}
