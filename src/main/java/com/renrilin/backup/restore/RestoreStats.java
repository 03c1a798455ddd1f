/*
 * RestoreStats tracks one restore between a source id and a target id: totals to do, totals
 * restored (overall and for this session), byte progress of the current file, transfer rates,
 * problem results and lifecycle flags. init seeds the counters from a RestoreJob and marks the
 * restore as running. For each file, setCurrentFile starts the per-file count, restoreBackupData
 * adds each block's source length, and fileRestoreDone tops the count up to the file's expected
 * size. Every positive byte increment also feeds a transient counter that triggers an info
 * progress line. stopped ends the run, and getCopy snapshots the whole state.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RestoreStats implements Serializable, Comparable<RestoreStats> {
    private static final long serialVersionUID = -7801267457048573562L;

    private static final Logger log = LoggerFactory.getLogger(RestoreStats.class);
    /**
     * Bytes of positive progress between progress log lines when trace logging is on; with trace
     * off the larger count on the next line applies, so lines are a hundred times rarer.
     */
    private static final long SHORT_PROGRESS_COUNT = 1000000L;
    private static final long LONG_PROGRESS_COUNT = 100000000L;

    private final long sourceId;
    private final long targetId;
    private final Stopwatch stopwatch = new Stopwatch();

    private int numFilesToRestore;
    private long numBytesToRestore;
    private int numFilesRestored;
    private long numBytesRestored;
    private int numSessionFilesRestored;
    private long numSessionBytesRestored;
    private double receiveRateInBytesPerSec;
    private double sendRateInBytesPerSec;

    /**
     * Keyed by output path, so a second result for the same path is neither stored nor counted.
     * Being transient, it is rebuilt for copies in getCopy.
     */
    private transient Map<String, RestoreResult> problemResults = new LinkedHashMap<String, RestoreResult>();
    private int problemCount;
    private int failedChecksumCount;

    private boolean selectedForRestore;
    private boolean restoring;
    private boolean stopped;
    private boolean completed;
    /**
     * Boxed so that null can mean no completion time: restoring() clears it, and stopped sets it
     * only when the job reports completion.
     */
    private Long completedTimeInMillis;

    private long restoreId = 0L;

    private final boolean isBackupTarget;

    /**
     * Positive bytes added since the last progress log line. It is transient and zeroed by init,
     * so a fresh run never inherits a partial count.
     */
    private transient long progressCount;

    /**
     * Per-file state, replaced as a unit by setCurrentFile and advanced by restoreBackupData and
     * fileRestoreDone.
     */
    private Path currentFile;
    private long currentNumBytesToRestore;
    private long currentNumBytesRestored;

    public RestoreStats(final long sourceId, final long targetId, final boolean isBackupTarget) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.isBackupTarget = isBackupTarget;
    }

    /**
     * Loads the num files/bytes todo/restored and setting restoring=true.
     */
    public void init(final RestoreJob job) {
        setRestoreId(job.getRestoreId());
        // Runs before the counters load, clearing any stopped or completed state left from an
        // earlier run.
        restoring();
        setNumFilesToRestore(job.getNumFilesToRestore());
        setNumBytesToRestore(job.getNumBytesToRestore());
        // Restored totals come from the job, so a resumed job's ratio starts from work already
        // done. The session counters are not touched here and only count bytes and files added
        // through this object.
        numBytesRestored = job.getNumBytesRestored();
        numFilesRestored = job.getNumFilesRestored();
        progressCount = 0L;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public boolean isBackupTarget() {
        return isBackupTarget;
    }

    public Stopwatch getStopwatch() {
        return stopwatch;
    }

    public int getNumFilesToRestore() {
        return numFilesToRestore;
    }

    public void setNumFilesToRestore(final int numFilesToRestore) {
        this.numFilesToRestore = numFilesToRestore;
    }

    public long getNumBytesToRestore() {
        return numBytesToRestore;
    }

    public void setNumBytesToRestore(final long numBytesToRestore) {
        this.numBytesToRestore = numBytesToRestore;
    }

    public int getNumFilesRestored() {
        return numFilesRestored;
    }

    public int getNumSessionFilesRestored() {
        return numSessionFilesRestored;
    }

    public long getNumSessionBytesRestored() {
        return numSessionBytesRestored;
    }

    public void restoreBackupData(final BackupData backupData) {
        // The block's source length is added both to the current file and to the overall and
        // session totals.
        final long numSourceBytes = backupData.getSourceLength();
        adjustCurrentNumBytesRestored(numSourceBytes);
        adjustNumBytesRestored(numSourceBytes);
    }

    public void fileRestoreDone(final SecureFileVersion fileVersion) {
        // Directories finish without counting as restored files.
        if (!fileVersion.isDirectory()) {
            incrementNumFilesRestored(1);
        }
        long bytesTodo = getCurrentNumBytesToRestore();
        // When the file had an expected size, the difference between expected and counted bytes is
        // added so the totals end as if exactly the expected bytes arrived. For example, 5000
        // expected and 4096 counted adds 904. A surplus gives a negative adjustment that lowers
        // the totals. A size of 0 leaves the totals unchanged.
        if (bytesTodo > 0) {
            long bytesCompleted = getCurrentNumBytesRestored();
            long adjustment = bytesTodo - bytesCompleted;
            if (adjustment != 0) {
                adjustCurrentNumBytesRestored(adjustment);
                adjustNumBytesRestored(adjustment);
            }
        }
    }

    private void incrementNumFilesRestored(final long increment) {
        numFilesRestored += increment;
        numSessionFilesRestored += increment;
    }

    public long getNumBytesRestored() {
        return numBytesRestored;
    }

    private void adjustNumBytesRestored(final long adjustment) {
        numBytesRestored += adjustment;
        numSessionBytesRestored += adjustment;

        // Negative adjustments lower the totals but never count toward the next progress line.
        if (adjustment > 0) {
            progressCount += adjustment;

            // The outer check skips the logger query until at least the smaller threshold is
            // reached. With trace off, 60,000,000 bytes followed by 50,000,000 reach 110,000,000,
            // log once, and reset. Any excess over the threshold is dropped by the reset.
            if (progressCount >= SHORT_PROGRESS_COUNT) {
                final long displayCount = log.isTraceEnabled() ? SHORT_PROGRESS_COUNT : LONG_PROGRESS_COUNT;
                if (progressCount >= displayCount) {
                    log.info((isBackupTarget ? "BT" : "BS") + ":: RESTORE: " + toProgressString());
                    progressCount = 0L;
                }
            }
        }
    }

    /**
     * Held within 0 to 1, so the percentage text never shows below 0% or above 100% even if
     * restored bytes overshoot the total.
     */
    public double getCompletionRatio() {
        double ratio = MathUtils.getRatio(numBytesRestored, numBytesToRestore);
        if (ratio < 0)
            ratio = 0;
        else if (ratio > 1)
            ratio = 1;

        return ratio;
    }

    public String getPercentCompleteText() {
        // For example, a ratio of 0.1234 becomes "12.34%".
        return new DecimalFormat("0.00%").format(getCompletionRatio());
    }

    public double getReceiveRateInBytesPerSec() {
        return receiveRateInBytesPerSec;
    }

    public void setReceiveRateInBytesPerSec(final double receiveRate) {
        receiveRateInBytesPerSec = receiveRate;
    }

    public double getSendRateInBytesPerSec() {
        return sendRateInBytesPerSec;
    }

    public void setSendRateInBytesPerSec(final double sendRate) {
        sendRateInBytesPerSec = sendRate;
    }

    public double getEstimatedTimeRemainingToReceive() {
        // Bytes still to restore, divided by the receive rate. toProgressString treats the result
        // as seconds.
        final long remaining = numBytesToRestore - numBytesRestored;
        return MathUtils.getDuration(remaining, receiveRateInBytesPerSec);
    }

    //=================================================== problems ===================================================

    public Collection<RestoreResult> getProblemResults() {
        return problemResults.values();
    }

    public boolean addProblemResult(final RestoreResult result) {
        boolean added = false;
        // put returns null only when the path had no result yet, so both counters grow once per
        // distinct output path. A repeat replaces the stored result and returns false.
        if (problemResults.put(result.getOutputPath(), result) == null) {
            problemCount++;
            if (result.isProblemChecksumFailed()) {
                failedChecksumCount++;
            }
            added = true;
        }

        return added;
    }

    public int getProblemCount() {
        return problemCount;
    }

    public int getFailedChecksumCount() {
        return failedChecksumCount;
    }

    //=================================================== current file ===================================================

    public Path getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(final Path currentFile, final long currentNumBytesToRestore) {
        this.currentFile = currentFile;
        // The restored count restarts at 0, so this must be called before the file's first block.
        // Otherwise blocks count against the previous file and the fileRestoreDone top-up is
        // computed from stale values.
        this.currentNumBytesToRestore = currentNumBytesToRestore;
        currentNumBytesRestored = 0L;
    }

    public long getCurrentNumBytesToRestore() {
        return currentNumBytesToRestore;
    }

    public long getCurrentNumBytesRestored() {
        return currentNumBytesRestored;
    }

    private void adjustCurrentNumBytesRestored(final long adjustment) {
        currentNumBytesRestored += adjustment;
    }

    public double getCurrentFileCompletionRatio() {
        // Unlike getCompletionRatio, this ratio is not clamped.
        return MathUtils.getRatio(currentNumBytesRestored, currentNumBytesToRestore);
    }

    public String getCurrentFilePercentCompleteText() {
        return new DecimalFormat("0.00%").format(getCurrentFileCompletionRatio());
    }

    //=================================================== restoring ===================================================

    public boolean isSelectedForRestore() {
        return selectedForRestore;
    }

    public void setSelectedForRestore(final boolean selectedForRestore) {
        this.selectedForRestore = selectedForRestore;
    }

    public long getRestoreId() {
        return restoreId;
    }

    public void setRestoreId(final long id) {
        restoreId = id;
    }

    public void restoring() {
        // Marks a fresh run: clears stopped, completed and the completion time, which stopped may
        // have set.
        restoring = true;
        stopped = false;
        completed = false;
        completedTimeInMillis = null;
    }

    public void stopped(RestoreJob job) {
        // The completion time is copied only for a finished job. The completed flag always mirrors
        // the job, and restoring is cleared either way.
        if (job.isCompleted()) {
            completedTimeInMillis = job.getCompletedTimeInMillis();
        }
        completed = job.isCompleted();
        stopped = true;
        restoring = false;
    }

    public boolean isRestoring() {
        return restoring;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Long getCompletedTimeInMillis() {
        return completedTimeInMillis;
    }
    
    //=================================================== misc ===================================================

    public RestoreStats getCopy() {
        try {
            // Any failure is wrapped in DebugRuntimeException. The copy then gets its own map
            // holding the same result objects, so problems added to one snapshot do not appear in
            // the other's map.
            final RestoreStats copy = (RestoreStats)Serializer.copy(this);
            copy.problemResults = new LinkedHashMap<String, RestoreResult>(problemResults);
            return copy;
        }
        catch (final Exception e) {
            throw new DebugRuntimeException("Exception copying stats " + this + ", " + e, e);
        }
    }

    @Override
    public int compareTo(final RestoreStats rs) {
        // Ordering is by targetId, then sourceId. Restore id and progress are ignored, so two
        // stats for the same pair compare as 0.
        if (rs.targetId != targetId) {
            return targetId < rs.targetId ? -1 : 1;
        }
        else {
            return sourceId < rs.sourceId ? -1 : (sourceId == rs.sourceId ? 0 : 1);
        }
    }

    @Override
    public String toString() {
        // Overall and per-file percentages use two decimals; rates and the estimated remaining
        // time use three.
        final DecimalFormat per = new DecimalFormat("0.00%");
        final DecimalFormat rate = new DecimalFormat("0.000");

        final StringBuilder buffer = new StringBuilder();
        buffer.append("RestoreStats[").append(isBackupTarget ? "BT " : "BS ");
        buffer.append("sourceId = ").append(sourceId);
        buffer.append(", targetId = ").append(targetId);
        buffer.append(", restoreId = ").append(restoreId);
        buffer.append(", selectedForRestore = ").append(selectedForRestore);
        buffer.append(", restoring = ").append(restoring);
        buffer.append(", completed = ").append(completed);
        buffer.append(", completedTimeInMillis = ").append(completedTimeInMillis);
        buffer.append(", stopwatch = ").append(stopwatch);
        buffer.append(", numFilesToRestore = ").append(numFilesToRestore);
        buffer.append(", numBytesToRestore = ").append(numBytesToRestore);
        buffer.append(", numFilesRestored = ").append(numFilesRestored);
        buffer.append(", numBytesRestored = ").append(numBytesRestored);
        buffer.append(", %complete = ").append(per.format(getCompletionRatio()));
        buffer.append(", receiveRateInBytesPerSec(B/s) = ").append(rate.format(receiveRateInBytesPerSec));
        buffer.append(", sendRateInBytesPerSec(B/s) = ").append(rate.format(sendRateInBytesPerSec));
        buffer.append(", estimatedTimeRemaining = ").append(rate.format(getEstimatedTimeRemainingToReceive()));
        buffer.append(", fileNumBytesToRestore = ").append(currentNumBytesToRestore);
        buffer.append(", fileNumBytesRestored = ").append(currentNumBytesRestored);
        buffer.append(", %completeCurrentFile = ").append(per.format(getCurrentFileCompletionRatio()));
        buffer.append(", numSessionFilesRestored = ").append(numSessionFilesRestored);
        buffer.append(", numSessionBytesRestored = ").append(numSessionBytesRestored);
        buffer.append(", problemCount = ").append(problemCount);
        // The checksum count appears only when nonzero, which keeps the usual line shorter.
        if (failedChecksumCount > 0) {
            buffer.append(", failedChecksumCount = ").append(failedChecksumCount);
        }
        buffer.append("]");

        return buffer.toString();
    }

    public String toProgressString() {
        // This one-line summary is what adjustNumBytesRestored logs, with one decimal in the
        // percentages.
        final DecimalFormat per = new DecimalFormat("0.0%");
        final StringBuilder b = new StringBuilder();
        b.append(sourceId + ">" + targetId);
        b.append(", elapsed = ").append(stopwatch);
        b.append(", #files todo = ").append(numFilesToRestore);
        b.append(", #files restored = ").append(numFilesRestored);
        b.append(", #bytes todo = ").append(Formatter.getSizeString(numBytesToRestore, com.renrilin.io.Byte.Type.Decimal, true));
        b.append(", #bytes restored = ").append(Formatter.getSizeString(numBytesRestored, com.renrilin.io.Byte.Type.Decimal, true));
        b.append(", %complete = ").append(per.format(getCompletionRatio()));
        // Per-file progress and time remaining appear only on the backup target side. The
        // remaining seconds become milliseconds, so 12.3456 s turns into 12346 ms.
        if (isBackupTarget) {
            b.append(", %complete current file = ").append(per.format(getCurrentFileCompletionRatio()));
            b.append(", est rem = ").append(
                Time.getLoggingElapsedTimeShortString(Math.round(1000.0 * getEstimatedTimeRemainingToReceive())));
        }
        // The target side shows the receive rate and the source side the send rate, truncated to
        // whole bytes per second.
        final long rate = (long)(isBackupTarget ? receiveRateInBytesPerSec : sendRateInBytesPerSec);
        b.append(", rate = ").append(Formatter.getFileSizeString(rate)).append("ps");
        b.append(", problemCount = ").append(problemCount);
        if (failedChecksumCount > 0) {
            b.append(", failedChecksumCount = ").append(failedChecksumCount);
        }
        return b.toString();
    }

}
