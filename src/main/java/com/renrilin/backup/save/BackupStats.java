/*
 * Abstract, serializable holder for the backup statistics of one source/target pair. It keeps
 * long-lived values (files in the manifest, manifest size, rates, last backup times, readiness and
 * out-of-space state) apart from per-run session values. reset clears both groups, while
 * resetBackupRunStats clears only the session group, so a new run starts without losing manifest
 * totals. BackupStatsManager moves the session byte counters and sets the completed rate.
 * adjustProgress throttles how often progress events fire, and toProgressString, toString and tod
 * format the values for logs.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Collects, records, and displays statistics about a given client's backup.
 */
public abstract class BackupStats implements Serializable {
	static final long serialVersionUID = 1271378455945366831L;
	private final static Logger log = LoggerFactory.getLogger(BackupStats.class);

	/**
	 * Thresholds for adjustProgress: the minimum count before an event can fire (1,000,000), the
	 * count that fires with trace logging off (100,000,000), and the time in ms after which the
	 * minimum count is enough (600,000, ten minutes).
	 */
	private final static long SHORT_PROGRESS_COUNT = 1000000;
	private final static long LONG_PROGRESS_COUNT = 100000000;
	private final static long PROGRESS_DURATION = 600000L;

	/**
	 * Transient, so Java serialization leaves them out and a deserialized copy starts with both at
	 * zero. A zero lastProgressTz makes the next threshold crossing fire at once.
	 */
	private transient long progressCount;
	private transient long lastProgressTz;

	private final long sourceId;
	private final long targetId;
	private final boolean isBackupTarget;
	/**
	 * Built once from the ids, e.g. source 5 and target 9 give "5>9"; both toString and
	 * toProgressString begin with it.
	 */
	private final String idPair;
	private boolean backupSystemStarted;
	private int numFilesBackedUp;
	private long manifestSize;
	/**
	 * -1 marks no backup yet; reset restores it, and tod prints it as -1 rather than as a date.
	 */
	private long lastBackupTimestamp = -1;
	private long lastCompletedBackupTimestamp = -1;

	private boolean validating;
	private boolean backingUp;
	private OutOfSpaceStats outOfSpace;
	private long outOfSpaceTimestamp;
	private BackupNotReadyCode backupNotReadyCode;

	private ArchiveMaintenanceStats archiveMaintenanceStats;
	private CompactStats compactStats;

	// Per backup run stats
	private final Stopwatch sessionStopwatch = new Stopwatch();
	/**
	 * Session fields cover one backup run and are zeroed by resetBackupRunStats; the final
	 * stopwatch is reset in place rather than replaced.
	 */
	private long sessionSourceBytesCompleted;
	/**
	 * Starts at construction time and is refreshed by resetBackupRunStats and by every set or
	 * adjust of sessionSourceBytesCompleted.
	 */
	private long sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
	private long sessionActualBytesSent;
	private int sessionFilesCompleted;
	private double sessionCompletedRateInBytesPerSec;

	private double receiveRateInBytesPerSec;
	private double sendRateInBytesPerSec;

	public BackupStats(long sourceId, long targetId, boolean isBackupTarget) {
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.isBackupTarget = isBackupTarget;
		this.idPair = sourceId + ">" + targetId;
	}

	public long getSourceId() {
		return sourceId;
	}

	public long getTargetId() {
		return targetId;
	}

	public String getIdPair() {
		return idPair;
	}

	public boolean isBackupTarget() {
		return isBackupTarget;
	}

	/**
	 * Clears cumulative counters, rates and timestamps, then the per-run values. The flags,
	 * out-of-space state, not-ready code, and maintenance and compact stats are kept.
	 */
	public void reset() {
		this.numFilesBackedUp = 0;
		this.manifestSize = 0;
		this.receiveRateInBytesPerSec = 0;
		this.sendRateInBytesPerSec = 0;
		this.lastBackupTimestamp = -1;
		this.lastCompletedBackupTimestamp = -1;
		resetBackupRunStats();
	}

	/**
	 * Clears progressCount but not lastProgressTz, so the time since the last progress event
	 * carries over into the next run.
	 */
	public void resetBackupRunStats() {
		this.sessionSourceBytesCompleted = 0;
		this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
		this.sessionActualBytesSent = 0;
		this.progressCount = 0;
		this.sessionFilesCompleted = 0;
		this.sessionStopwatch.reset();
		this.sessionCompletedRateInBytesPerSec = 0.0d;
	}

	public boolean isBackupSystemStarted() {
		return backupSystemStarted;
	}

	public void setBackupSystemStarted(boolean backupSystemStarted) {
		this.backupSystemStarted = backupSystemStarted;
	}

	public int getNumFilesBackedUp() {
		return numFilesBackedUp;
	}

	/**
	 * Sets the number of files in the full backup manifest (not just those sent in this session, for any partial backups.)
	 *
	 * @param numBackupFiles
	 *            the number of files in the full backup manifest.
	 */
	public void setNumFilesBackedUp(int numBackupFiles) {
		this.numFilesBackedUp = numBackupFiles;
	}

	public void adjustNumFilesBackedUp(int adjustment) {
		this.numFilesBackedUp += adjustment;
		// Clamped at zero, e.g. 3 adjusted by -5 gives 0 rather than -2.
		if (this.numFilesBackedUp < 0) {
			this.numFilesBackedUp = 0; // never report a negative count
		}
	}

	public long getManifestSize() {
		return manifestSize;
	}

	/**
	 * Sets the size of the manifest
	 *
	 * @param backupSize
	 *            the manifest size
	 */
	public void setManifestSize(long backupSize) {
		this.manifestSize = backupSize;
	}

	public void adjustManifestSize(long adjustment) {
		this.manifestSize += adjustment;
	}

	public double getReceiveRateInBytesPerSec() {
		return receiveRateInBytesPerSec;
	}

	/**
	 * The receive rate.
	 */
	public void setReceiveRateInBytesPerSec(double receiveRate) {
		this.receiveRateInBytesPerSec = receiveRate;
	}

	public double getSendRateInBytesPerSec() {
		return sendRateInBytesPerSec;
	}

	/**
	 * The send rate.
	 */
	public void setSendRateInBytesPerSec(double sendRate) {
		this.sendRateInBytesPerSec = sendRate;
	}

	public long getLastBackupTimestamp() {
		return lastBackupTimestamp;
	}

	public void setLastBackupTimestamp(long lastBackupTimestamp) {
		this.lastBackupTimestamp = lastBackupTimestamp;
	}

	public long getLastCompletedBackupTimestamp() {
		return lastCompletedBackupTimestamp;
	}

	public void setLastCompletedBackupTimestamp(long lastCompletedBackupTimestamp) {
		this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
	}

	public boolean isOutOfSpace() {
		return outOfSpace != null;
	}

	public OutOfSpaceStats getOutOfSpace() {
		return outOfSpace;
	}

	public void setOutOfSpace(OutOfSpaceStats outOfSpace) {
		// isOutOfSpace reads this reference, so passing null is how the condition is cleared.
		this.outOfSpace = outOfSpace;
		// clear out the timestamp if being unset, else auto-set to CT
		this.outOfSpaceTimestamp = (outOfSpace != null) ? System.currentTimeMillis() : 0;
	}

	public long getOutOfSpaceTimestamp() {
		return outOfSpaceTimestamp;
	}

	public BackupNotReadyCode getBackupNotReadyCode() {
		return backupNotReadyCode;
	}

	public void setBackupNotReadyCode(BackupNotReadyCode backupNotReadyCode) {
		this.backupNotReadyCode = backupNotReadyCode;
	}

	public boolean isBackupReady() {
		// A null code means ready; any non-null code reports not ready.
		return backupNotReadyCode == null;
	}

	public boolean isValidating() {
		return validating;
	}

	public void setValidating(boolean validating) {
		this.validating = validating;
	}

	public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
		return archiveMaintenanceStats;
	}

	public void setArchiveMaintenanceStats(ArchiveMaintenanceStats maintenanceState) {
		this.archiveMaintenanceStats = maintenanceState;
	}

	public CompactStats getCompactStats() {
		return compactStats;
	}

	public void setCompactStats(CompactStats compactStats) {
		this.compactStats = compactStats;
	}

	public boolean isBackingUp() {
		return backingUp;
	}

	public void setBackingUp(boolean backingUp) {
		this.backingUp = backingUp;
	}

	/**
	 * The number of source bytes backed up in this session, as opposed to bytes sent over the wire.
	 */
	public long getSessionSourceBytesCompleted() {
		return sessionSourceBytesCompleted;
	}

	public void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {
		this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
		// Both this setter and the adjuster below stamp the current time, which
		// getSessionLastSourceBytesCompletedTimestamp reports.
		this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
	}

	/**
	 * Adjust amount of user data backed up during this session.
	 */
	protected void adjustSessionSourceBytesCompleted(long adjustment) {
		// BackupStatsManager calls this with positive amounts as data completes and with negative
		// ones when an in-progress file is removed. Only positive amounts feed its rate counter.
		this.sessionSourceBytesCompleted += adjustment;
		this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
	}

	/**
	 * Indicate that N units of progress was made. If we have made enough progress, time to start a new event, which is
	 * signified by returning 'true'.
	 */
	protected boolean adjustProgress(long adjustment) {
		boolean expired = false;
		// Zero or negative units are ignored and never fire. Below 1,000,000 accumulated units
		// nothing fires, however much time has passed.
		if (adjustment > 0) {
			progressCount += adjustment;
			if (progressCount >= SHORT_PROGRESS_COUNT) {
				// With trace on, every 1,000,000 units fires. With trace off, 1,000,000 fires only
				// if more than ten minutes have passed since the last event; otherwise the count
				// keeps growing until 100,000,000. E.g. with trace off, reaching 2,000,000 two
				// minutes after the last event returns false, while reaching it eleven minutes
				// after returns true.
				final long displayCount = log.isTraceEnabled() ? SHORT_PROGRESS_COUNT : LONG_PROGRESS_COUNT;
				long duration = System.currentTimeMillis() - lastProgressTz;
				if (progressCount >= displayCount || duration > PROGRESS_DURATION) {
					// Firing zeroes the count and restarts the clock, so progress is measured
					// afresh for the next event.
					progressCount = 0;
					lastProgressTz = System.currentTimeMillis();
					expired = true;
				}
			}
		}
		return expired;
	}

	public double getSessionCompressionRatio() {
		return com.renrilin.io.Byte.getCompressionRatio(sessionActualBytesSent, sessionSourceBytesCompleted);
	}

	/**
	 * The point in time when the last update to sessionSourceBytesCompleted happened.
	 */
	public long getSessionLastSourceBytesCompletedTimestamp() {
		return sessionLastSourceBytesCompletedTimestamp;
	}

	public long getSessionActualBytesSent() {
		return sessionActualBytesSent;
	}

	public void incrementSessionActualBytesSent(long adjustment) {
		this.sessionActualBytesSent += adjustment;
	}

	public int getSessionFilesCompleted() {
		return sessionFilesCompleted;
	}

	public void incrementSessionFilesCompleted(int adjustment) {
		this.sessionFilesCompleted += adjustment;
	}

	public Stopwatch getSessionStopwatch() {
		return sessionStopwatch;
	}

	public double getSessionCompletedRateInBytesPerSec() {
		return sessionCompletedRateInBytesPerSec;
	}

	public void setSessionCompletedRateInBytesPerSec(double completedRateInBytesPerSec) {
		this.sessionCompletedRateInBytesPerSec = completedRateInBytesPerSec;
	}

	/**
	 * Performs a deep copy of BackupStats.
	 */
	@Override
	public Object clone() {
		try {
			// Serializer.copy makes the copy, and any Throwable it raises, errors included, is
			// wrapped in an unchecked RuntimeException.
			return Serializer.copy(this);
		} catch (Throwable e) {
			throw new RuntimeException("Unable to clone BackupStats.", e);
		}
	}

	public abstract String toProgressString(Long backupSetId);

	protected String toProgressString(boolean scanning, int numFilesScanned, long numBytesScanned,
			int numRemainingFilesToBackup, long numRemainingSourceBytes, double estimatedTimeRemaining,
			double rateInBytesPerSec) {
		DecimalFormat per = new DecimalFormat("0.0%");
		StringBuilder b = new StringBuilder();
		b.append(getIdPair());
		// Byte sizes are shown in decimal units.
		b.append(", scanned = ").append(numFilesScanned).append(" (")
				.append(Formatter.getSizeString(numBytesScanned, com.renrilin.io.Byte.Type.Decimal, true)).append(")");
		if (scanning) {
			b.append(" *scanning*");
		}
		b.append(", #files todo = ").append(numRemainingFilesToBackup);
		b.append(", #files completed = ").append(getSessionFilesCompleted());
		b.append(", #bytes todo = ").append(Formatter.getSizeString(numRemainingSourceBytes, com.renrilin.io.Byte.Type.Decimal, true));
		b.append(", #bytes completed = ").append(Formatter.getSizeString(getSessionSourceBytesCompleted(), com.renrilin.io.Byte.Type.Decimal, true));
		b.append(", #bytes sent = ").append(Formatter.getSizeString(getSessionActualBytesSent(), com.renrilin.io.Byte.Type.Decimal, true));
		b.append(", (").append(per.format(getSessionCompressionRatio())).append(" compression)");
		b.append(", elapsed = ").append(getSessionStopwatch());
		// The estimate is multiplied by 1000 and rounded before formatting, e.g. 12.3456 becomes
		// 12346.
		b.append(", est rem = ").append(Time.getLoggingElapsedTimeShortString(Math.round(estimatedTimeRemaining * 1000)));
		// The cast truncates the rate, e.g. 1234.9 bytes per second is formatted as 1234.
		b.append(", rate = ").append(Formatter.getFileSizeStringAsBits((long) rateInBytesPerSec)).append("ps");
		double completedRate = getSessionCompletedRateInBytesPerSec();
		// Effective speed is left out while the completed rate is zero, as it is right after
		// resetBackupRunStats, and stays out until a positive rate is set.
		if (completedRate > 0.0d) {
			b.append(", effective speed = ").append(Formatter.getFileSizeString((long) completedRate)).append("ps");
		}
		return b.toString();
	}

	@Override
	public String toString() {
		DecimalFormat per = new DecimalFormat("0.00%");
		DecimalFormat rate = new DecimalFormat("0.000");
		StringBuilder b = new StringBuilder();
		// BT or BS shows whether this instance was built for a backup target.
		b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ")
				.append(isBackupTarget ? "BT " : "BS ");
		b.append(getIdPair());
		b.append(", backupSystemStarted=").append(backupSystemStarted);
		b.append(", backupNotReadyCode=").append(backupNotReadyCode);
		b.append(", outOfSpace=").append(outOfSpace);
		b.append(", outOfSpaceTimestamp=").append(tod(outOfSpaceTimestamp));
		b.append(", validating=").append(validating);
		b.append(", backingUp=").append(backingUp);
		b.append(", numFilesBackedUp=").append(numFilesBackedUp);
		b.append(", manifestSize=").append(manifestSize);
		b.append(", receiveRateInBytesPerSec(B/s)=").append(rate.format(receiveRateInBytesPerSec));
		b.append(", sendRateInBytesPerSec(B/s)=").append(rate.format(sendRateInBytesPerSec));
		b.append(", lastBackupTimestamp=").append(tod(lastBackupTimestamp));
		b.append(", lastCompletedBackupTimestamp=").append(tod(lastCompletedBackupTimestamp));
		b.append(", archiveMaintenanceStats=").append(archiveMaintenanceStats);
		b.append(", compactStats=").append(compactStats);
		b.append(", Session: ");
		b.append(", sessionSourceBytesCompleted=").append(sessionSourceBytesCompleted);
		// Session compression ratio as a percentage with two decimals.
		b.append(" (" + per.format(getSessionCompressionRatio()) + ")");
		b.append(", sessionLastSourceBytesCompletedTimestamp=").append(sessionLastSourceBytesCompletedTimestamp);
		b.append(", sessionActualBytesSent=").append(sessionActualBytesSent);
		b.append(", sessionFilesCompleted=").append(sessionFilesCompleted);
		b.append(", sessionStopwatch=").append(sessionStopwatch);
		b.append(", sessionCompletedRateInBytesPerSec(B/s)=").append(sessionCompletedRateInBytesPerSec);
		return b.toString();
	}

	protected static String tod(long tz) {
		// Positive values print as a Date; 0 and -1 print as plain numbers, so unset timestamps
		// stay recognisable in the dump.
		return String.valueOf((tz > 0) ? (Object) new Date(tz) : (Object) Long.valueOf(tz));
	}
}
