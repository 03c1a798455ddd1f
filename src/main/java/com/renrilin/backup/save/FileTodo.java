package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.MathUtils;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Instance data to represent the work of backing up a file. Note that this object is NOT thread-safe, so set all instance
 * variables before calling methods below that are read.
 *
 */
public class FileTodo implements Serializable {

    private static final long serialVersionUID = 6995955624477918355L;

    private final FileTodoIndex fileTodoIndex;

    private transient Version lastVersion;

    private transient FileStat fileStat;

    /**
     * The amount of bytes we were able to get around to, from the original file, from the last time we analyzed/saved it.
     * <br>
     * The range is from 0 to source length (inclusive).
     */
    private long numSourceBytesAnalyzed;

    /**
     * The amount of bytes that have been saved that were from the original file. <br>
     * The range is from 0 to source length (inclusive).
     */
    private long numSourceBytesCompleted;

    private transient long startTime;

    private boolean doneAnalyzing;

    private boolean doneSending;

    private transient Long backupSetId;

    public FileTodo(FileTodoIndex fileTodoIndex) {
        this.fileTodoIndex = fileTodoIndex;
        // lastVersion is not always set
    }

    /**
     * Get the fileTodoIndex.
     *
     * @return The fileTodoIndex.
     */
    public FileTodoIndex getFileTodoIndex() {
        return fileTodoIndex;
    }

    public BackupFile getBackupFile() {
        return fileTodoIndex.getBackupFile();
    }

    /**
     * Get the lastVersion.
     *
     * @return The lastVersion.
     */
    public Version getLastVersion() {
        return lastVersion;
    }

    /**
     * Set the lastVersion.
     *
     * @param lastVersion The lastVersion to set.
     */
    void setLastVersion(Version lastVersion) {
        this.lastVersion = lastVersion;
    }

    /**
     * Get the fileStat.
     *
     * @return The fileStat.
     */
    FileStat getFileStat() {
        return fileStat;
    }

    /**
     * Set the fileStat.
     *
     * @param fileStat The fileStat to set.
     */
    void setFileStat(FileStat fileStat) {
        this.fileStat = fileStat;
    }

    public long getNumSourceBytesAnalyzed() {
        return numSourceBytesAnalyzed;
    }

    public void incrementNumSourceBytesAnalyzed(long increment) {
        numSourceBytesAnalyzed += increment;
    }

    public long getNumSourceBytesCompleted() {
        return numSourceBytesCompleted;
    }

    public void incrementNumSourceBytesCompleted(long increment) {
        numSourceBytesCompleted += increment;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isDoneAnalyzing() {
        return doneAnalyzing;
    }

    public void doneAnalyzing() {
        doneAnalyzing = true;
    }

    public boolean isDoneSending() {
        return doneSending;
    }

    public void doneSending() {
        doneSending = true;
    }

    public double getAnalysisCompletionRatio() {
        if (doneAnalyzing) {
            return 1d;
        }
        // if numSourceBytesAnalyzed leaks above our file size, convert to 100%.
        long top = numSourceBytesAnalyzed;
        long bottom = fileTodoIndex.getSourceLength();
        return (top >= bottom ? 1d : MathUtils.getRatio(top, bottom));
    }

    /**
     * Not synchronized. Do synchronize when you call this method. Purpose: Get the completion ratio from the number of
     * source bytes completed against the source length.
     */
    public double getCompletionRatio() {
        if (doneSending) {
            return 1d;
        }

        // if numSourceBytesCompleted leaks above our file size, convert to 100%.
        long top = numSourceBytesCompleted;
        long bottom = fileTodoIndex.getSourceLength();

        return (top >= bottom ? 1d : MathUtils.getRatio(top, bottom));
    }

    public String getPercentCompletedText() {
        DecimalFormat per = new DecimalFormat("0.00%");
        return per.format(getCompletionRatio());
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public void setBackupSetId(Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    /**
     * Do not synchronize for this call, do synchronize when you call it.
     */
    @Override
    public String toString() {
        DecimalFormat per = new DecimalFormat("0.00%");
        StringBuffer buffer = new StringBuffer();
        buffer.append("FileTodo[");
        buffer.append("fileTodoIndex = ").append(fileTodoIndex);
        buffer.append(", lastVersion = ").append(lastVersion);
        buffer.append(", startTime = ").append(startTime);
        buffer.append(", doneAnalyzing = ").append(doneAnalyzing);
        buffer.append(", numSourceBytesAnalyzed = ").append(numSourceBytesAnalyzed);
        buffer.append(", doneSending = ").append(doneSending);
        buffer.append(", %completed = ").append(per.format(getCompletionRatio()));
        buffer.append(", numSourceBytesCompleted = ").append(numSourceBytesCompleted);
        buffer.append("]");
        return buffer.toString();
    }

}
