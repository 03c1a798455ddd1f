/*
 * Tracks server-side statistics for one source/target pair: data size, scan progress, remaining
 * files and bytes, free-space estimates and receive time. The remaining counters are clamped at
 * zero. A separate received-bytes counter is subtracted from remaining bytes to give an
 * in-progress figure, and that figure feeds the time estimate and the completion ratio. Each
 * increment of bytes sent also advances progress, and when that reports true a progress line is
 * logged that adds the receive busy share to these values.
 */
package com.renrilin.backup.save;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.MathUtils;

import java.text.DecimalFormat;

public class BackupServerStats extends BackupStats {
    private static final long serialVersionUID = -1816965517416366538L;
    private static final Logger log = LoggerFactory.getLogger(BackupServerStats.class);

    private long dataSize;

    private boolean scanning;
    private int numFilesScanned;
    private long numBytesScanned;
    private int numRemainingFilesToBackup;
    private long numRemainingSourceBytes;
    /**
     * -1 marks the value as unknown, and adjustEstimatedFreeSpace leaves it unchanged until a real
     * value is set.
     */
    private long estimatedFreeSpace = -1;
    private long minimumFreeSpace = -1;

    /**
     * Used to track the source bytes received for the current, in-process bytes being tracked by
     * {@link #numRemainingSourceBytes}.
     */
    private long numSourceBytesReceived;

    private final Duration receiveDuration = new Duration();

    public BackupServerStats(long sourceId, long targetId) {
        super(sourceId, targetId, false);
    }

    @Override
    public void reset() {
        super.reset();
        // Only the data size is cleared here; scan figures, remaining counters and free-space
        // values keep their values.
        dataSize = 0;
    }

    @Override
    public void resetBackupRunStats() {
        super.resetBackupRunStats();
        receiveDuration.reset();
    }

    public long getDataSize() {
        return dataSize;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public int getNumFilesScanned() {
        return numFilesScanned;
    }

    public void setNumFilesScanned(int numFilesScanned) {
        this.numFilesScanned = numFilesScanned;
    }

    public long getNumBytesScanned() {
        return numBytesScanned;
    }

    public void setNumBytesScanned(long numBytesScanned) {
        this.numBytesScanned = numBytesScanned;
    }

    public int getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    public void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;
        // A negative count is clamped to 0, for example set(-3) stores 0.
        if (this.numRemainingFilesToBackup < 0) {
            this.numRemainingFilesToBackup = 0;
        }
    }

    public void adjustNumRemainingFilesToBackup(int adjustment) {
        this.numRemainingFilesToBackup += adjustment;
        // For example, 2 remaining adjusted by -5 gives -3, which is clamped to 0.
        if (numRemainingFilesToBackup < 0) {
            this.numRemainingFilesToBackup = 0;
        }
    }

    public long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    public void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
        this.numRemainingSourceBytes = numRemainingSourceBytes;
        // A new remaining total restarts the received counter, so the adjusted figure measures
        // progress against the new total; adjustNumRemainingSourceBytes does not do this.
        this.numSourceBytesReceived = 0;
        if (this.numRemainingSourceBytes < 0) {
            this.numRemainingSourceBytes = 0;
        }
    }

    public void adjustNumRemainingSourceBytes(long adjustment) {
        this.numRemainingSourceBytes += adjustment;
        if (this.numRemainingSourceBytes < 0) {
            this.numRemainingSourceBytes = 0;
        }
    }

    public void adjustNumSourceBytesReceived(long adjustment) {
        // Not clamped; a negative total is ignored by getNumRemainingSourceBytesAdjustedWithTodo.
        this.numSourceBytesReceived += adjustment;
    }

    protected long getNumSourceBytesReceived() {
        return numSourceBytesReceived;
    }

    public long getNumRemainingSourceBytesAdjustedWithTodo() {
        long todoCompletedBytes = 0;
        // For example, 1000 remaining and 300 received give 700, while -50 received gives 1000.
        // The result can go below zero, so 1200 received gives -200.
        if (numSourceBytesReceived > 0) {
            todoCompletedBytes = numSourceBytesReceived;
        }
        return getNumRemainingSourceBytes() - todoCompletedBytes;
    }

    public double getEstimatedTimeRemaining(boolean includeTodo) {
        long numSourceBytes = includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo()
                : getNumRemainingSourceBytes();
        // Divides the remaining bytes by the session completion rate from the base stats.
        return MathUtils.getDuration(numSourceBytes, getSessionCompletedRateInBytesPerSec());
    }

    public double getCompletionRatio() {
        return getCompletionRatio(true);
    }

    public double getCompletionRatio(boolean includeTodo) {
        long rem = includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo() : getNumRemainingSourceBytes();
        // For example, 1000 scanned and 250 remaining give 750/1000 = 0.75. With remaining at
        // -200, top is 1200, which exceeds bottom, so the ratio is capped at 1.0.
        long top = this.numBytesScanned - rem;
        long bottom = this.numBytesScanned;
        return top > bottom ? 1.0 : MathUtils.getRatio(top, bottom);
    }

    public String getPercentCompleteText(boolean includeTodo) {
        return new DecimalFormat("0.00%").format(getCompletionRatio(includeTodo));
    }

    @Override
    public void incrementSessionActualBytesSent(long increment) {
        super.incrementSessionActualBytesSent(increment);
        // Progress here advances with bytes sent, and an expired interval logs a line prefixed
        // "BS:: ".
        boolean expired = super.adjustProgress(increment);
        if (expired) {
            log.info("BS:: " + toProgressString());
        }
    }

    public long getEstimatedFreeSpace() {
        return estimatedFreeSpace;
    }

    public void setEstimatedFreeSpace(long estimatedFreeSpace) {
        this.estimatedFreeSpace = estimatedFreeSpace;
    }

    public void adjustEstimatedFreeSpace(long adjustment) {
        // Any value of -1 or less counts as unknown and is not adjusted.
        if (estimatedFreeSpace > -1) {
            estimatedFreeSpace += adjustment;
        }
    }

    public long getMinimumFreeSpace() {
        return minimumFreeSpace;
    }

    public void setMinimumFreeSpace(long minimumFreeSpace) {
        this.minimumFreeSpace = minimumFreeSpace;
    }

    public Duration getReceiveDuration() {
        return receiveDuration;
    }

    @Override
    public String toProgressString(Long backupSetId) {
        return toProgressString();
    }

    public String toProgressString() {
        DecimalFormat per = new DecimalFormat("0.0%");

        StringBuilder b = new StringBuilder();
        // The raw remaining bytes are shown, while the time estimate uses the received-adjusted
        // figure.
        b.append(super.toProgressString(scanning, numFilesScanned, numBytesScanned, numRemainingFilesToBackup,
                numRemainingSourceBytes, getEstimatedTimeRemaining(true), getReceiveRateInBytesPerSec()));
        b.append(", rcv duration = ").append(receiveDuration);
        long processingTime = receiveDuration.getTime();
        long totalTime = getSessionStopwatch().getElapsed();
        // The busy share is receive time over session elapsed time; for example, 3000 over 12000
        // gives "25.0%".
        b.append(" , rcv busy = ").append(per.format(MathUtils.getRatio(processingTime, totalTime))).append(")");
        return b.toString();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        b.append(", dataSize=").append(dataSize);
        // The overhead is the manifest size minus the data size.
        b.append(", overhead=").append(getManifestSize() - dataSize);
        b.append(", estimatedFreeSpace=").append(estimatedFreeSpace);
        b.append(", minimumFreeSpace=").append(minimumFreeSpace);
        b.append(", receiveDuration=").append(receiveDuration);
        b.append("]");
        return b.toString();
    }

}
