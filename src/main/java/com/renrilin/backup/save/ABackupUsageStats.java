/*
 * Holds running backup counters and timestamps for one source and target pair, and writes them to
 * and reads them from a ByteBuffer in one fixed field layout. toBytes and the ByteBuffer
 * constructor must list the same fields in the same order and widths; BASE_DATA_LEN gives the byte
 * size of that block. Timestamps use -1 for "not set". Each one goes through LongUtil.toAge on
 * write and LongUtil.fromAge on read, against a single now captured once per call. The
 * remaining-files, remaining-bytes and retry counters are clamped at zero, and the two reset
 * methods return the to-do counters to zero.
 */
package com.renrilin.backup.save;

import com.renrilin.lang.LongUtil;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Container of cumulative statistics for a source+target+arch that provides for easy backup activity status reporting.
 * 
 */
public abstract class ABackupUsageStats implements Serializable {
    private static final long serialVersionUID = 2009839609141495502L;

    // 9 longs, 4 ints and 2 booleans as written by toBytes
    protected static final int BASE_DATA_LEN = 90;

    private long sourceGuid;
    private long targetGuid;

    /**
     * -1 means not set; reset restores these three timestamps to -1, and tod prints such values as
     * the bare number rather than as a date.
     */
    private long nextBackupTimestamp = -1;
    private long lastBackupTimestamp = -1;
    private long lastCompletedBackupTimestamp = -1;

    private boolean scanning;
    private int numFilesScanned;
    private long numBytesScanned;
    private int numRemainingFilesToBackup;
    private long numRemainingSourceBytes;
    private int numRetries;
    private boolean fileCheck;
    private int numScheduledFiles;
    private long numScheduledBytes;
    /**
     * Starts at -1 like the timestamps above, but neither reset method changes it.
     */
    private long nextScheduledTime = -1;

    public ABackupUsageStats(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public ABackupUsageStats(ByteBuffer buffer) {
        // A single now is captured so that every timestamp in the block is converted against the
        // same instant.
        long now = Time.getNowInMillis();
        // Reads the fields in exactly the order toBytes writes them, consuming BASE_DATA_LEN
        // bytes; if fewer bytes remain, ByteBuffer throws BufferUnderflowException.
        sourceGuid = buffer.getLong();
        targetGuid = buffer.getLong();
        nextBackupTimestamp = LongUtil.fromAge(now, buffer.getLong());
        lastBackupTimestamp = LongUtil.fromAge(now, buffer.getLong());
        lastCompletedBackupTimestamp = LongUtil.fromAge(now, buffer.getLong());
        scanning = com.renrilin.io.Byte.toBoolean(buffer.get());
        numFilesScanned = buffer.getInt();
        numBytesScanned = buffer.getLong();
        numRemainingFilesToBackup = buffer.getInt();
        numRemainingSourceBytes = buffer.getLong();
        numRetries = buffer.getInt();
        fileCheck = com.renrilin.io.Byte.toBoolean(buffer.get());
        numScheduledFiles = buffer.getInt();
        numScheduledBytes = buffer.getLong();
        nextScheduledTime = LongUtil.fromAge(now, buffer.getLong());
    }

    /**
     * Clears the three backup timestamps and the to-do counters. The guids, the scan counters, the
     * scanning and fileCheck flags, and nextScheduledTime keep their values.
     */
    public void reset() {
        nextBackupTimestamp = -1;
        lastBackupTimestamp = -1;
        lastCompletedBackupTimestamp = -1;
        resetFileTodoStats();
    }

    /**
     * numFilesScanned and numBytesScanned are not zeroed here.
     */
    public void resetFileTodoStats() {
        setNumRemainingFilesToBackup(0);
        setNumRemainingSourceBytes(0);
        setNumScheduledFiles(0);
        setNumScheduledBytes(0);
        numRetries = 0;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    protected void setSourceGuid(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    protected void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public long getNextBackupTimestamp() {
        return nextBackupTimestamp;
    }

    public void setNextBackupTimestamp(long nextBackupTimestamp) {
        this.nextBackupTimestamp = nextBackupTimestamp;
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

    public boolean isFileUpdateActivity() {
        // True while either the scanning flag or the fileCheck flag is set.
        return isScanning() || isFileCheck();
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
        // A negative value is stored as 0, so setting -3 leaves the count at 0.
        if (this.numRemainingFilesToBackup < 0) {
            this.numRemainingFilesToBackup = 0;
        }
    }

    public void adjustNumRemainingFilesToBackup(int adjustment) {
        // A count of 5 adjusted by -8 gives -3, which is then clamped to 0, so over-counting
        // finished files cannot push the total below zero.
        numRemainingFilesToBackup += adjustment;
        if (numRemainingFilesToBackup < 0) {
            numRemainingFilesToBackup = 0;
        }
    }

    public long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    public void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
        this.numRemainingSourceBytes = numRemainingSourceBytes;
        if (this.numRemainingSourceBytes < 0) {
            this.numRemainingSourceBytes = 0;
        }
    }

    public void adjustNumRemainingSourceBytes(long adjustment) {
        // The same floor applies as for remaining files: 100 bytes adjusted by -250 ends at 0.
        numRemainingSourceBytes += adjustment;
        if (numRemainingSourceBytes < 0) {
            numRemainingSourceBytes = 0;
        }
    }

    public int getNumRetries() {
        return numRetries;
    }

    public void setNumRetries(int numRetries) {
        this.numRetries = numRetries;
        if (this.numRetries < 0) {
            this.numRetries = 0;
        }
    }

    public void adjustNumRetries(int adjustment) {
        // Adjustments that would drop the retry count below zero leave it at 0.
        numRetries += adjustment;
        if (numRetries < 0) {
            numRetries = 0;
        }
    }

    public boolean isFileCheck() {
        return fileCheck;
    }

    public void setFileCheck(boolean fileCheck) {
        this.fileCheck = fileCheck;
    }

    public int getNumScheduledFiles() {
        return numScheduledFiles;
    }

    public void setNumScheduledFiles(int numScheduledFiles) {
        // Unlike the remaining-work counters, this stores the value as given, negatives included.
        this.numScheduledFiles = numScheduledFiles;
    }

    public long getNumScheduledBytes() {
        return numScheduledBytes;
    }

    public void setNumScheduledBytes(long numScheduledBytes) {
        this.numScheduledBytes = numScheduledBytes;
    }

    public long getNextScheduledTime() {
        return nextScheduledTime;
    }

    public void setNextScheduledTime(long nextScheduledTime) {
        this.nextScheduledTime = nextScheduledTime;
    }

    protected void toBytes(ByteBuffer buffer) {
        // One now is captured so that all four timestamp fields are written against the same
        // instant.
        long now = Time.getNowInMillis();
        // The buffer needs at least BASE_DATA_LEN bytes remaining; otherwise ByteBuffer throws
        // BufferOverflowException partway through the writes.
        buffer.putLong(sourceGuid);
        buffer.putLong(targetGuid);
        buffer.putLong(LongUtil.toAge(now, nextBackupTimestamp));
        buffer.putLong(LongUtil.toAge(now, lastBackupTimestamp));
        buffer.putLong(LongUtil.toAge(now, lastCompletedBackupTimestamp));
        buffer.put(com.renrilin.io.Byte.fromBoolean(scanning));
        buffer.putInt(numFilesScanned);
        buffer.putLong(numBytesScanned);
        buffer.putInt(numRemainingFilesToBackup);
        buffer.putLong(numRemainingSourceBytes);
        buffer.putInt(numRetries);
        buffer.put(com.renrilin.io.Byte.fromBoolean(fileCheck));
        buffer.putInt(numScheduledFiles);
        buffer.putLong(numScheduledBytes);
        buffer.putLong(LongUtil.toAge(now, nextScheduledTime));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        b.append("sourceGuid = ").append(sourceGuid);
        b.append(", targetGuid = ").append(targetGuid);
        b.append(", nextBackupTimestamp=").append(tod(nextBackupTimestamp));
        b.append(", lastBackupTimestamp=").append(tod(lastBackupTimestamp));
        b.append(", lastCompletedBackupTimestamp=").append(tod(lastCompletedBackupTimestamp));
        b.append(", scanning = ").append(scanning);
        b.append(", numFilesScanned = ").append(numFilesScanned);
        b.append(", numBytesScanned = ").append(numBytesScanned);
        b.append(", numRemainingFiles = ").append(numRemainingFilesToBackup);
        b.append(", numRemainingBytes = ").append(numRemainingSourceBytes);
        b.append(", numRetries = ").append(numRetries);
        b.append(", fileCheck = ").append(fileCheck);
        b.append(", numScheduledFiles = ").append(numScheduledFiles);
        b.append(", numScheduledBytes = ").append(numScheduledBytes);
        b.append(", nextScheduledTime = ").append(tod(nextScheduledTime));
        return b.toString();
    }

    protected static String tod(long tz) {
        // Positive values are shown as a Date; 0 and the -1 "not set" marker print as the plain
        // number, for example "-1".
        return String.valueOf(tz > 0 ? new Date(tz) : tz);
    }
}
