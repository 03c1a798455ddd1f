package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

/**
 * Wrapper class to hold information about a batch scan of a fileversion set.
 */
public class FileVersionSetBatch {
    private final FileId lastFileId;
    private final int batchSize;
    private boolean done = false;

    /**
     * Constructs a batch wrapper.
     * 
     * @param lastFileId the lastFileId
     * @param batchSize the batchSize to use
     */
    public FileVersionSetBatch(FileId lastFileId, int batchSize) {
        this.lastFileId = lastFileId;
        this.batchSize = batchSize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    public FileId getLastFileId() {
        return lastFileId;
    }

    @Override public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The output starts "[ , " because the first field is also written with a leading comma.
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append(", lastFileId=").append(lastFileId);
        buffer.append(", batchSize=").append(batchSize);
        buffer.append(", done=").append(done);
        buffer.append(" ]");
        return buffer.toString();
    }
}
