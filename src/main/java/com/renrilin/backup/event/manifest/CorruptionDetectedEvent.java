/*
 * Reports corruption found in a backup entity: a timestamp, how many files were removed and how
 * many bad blocks were found.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class CorruptionDetectedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 6432484045116009825L;

    /**
     * Stored exactly as passed in; the class applies no unit or conversion to it.
     */
    private final long timestamp;
    private final int numFilesRemoved;
    /**
     * A long, while the file count is an int, so block counts above Integer.MAX_VALUE still fit.
     */
    private final long numBadBlocks;

    public CorruptionDetectedEvent(final BackupEntity<?, ?, ?> source, final long timestamp, final int numFilesRemoved,
            final long numBadBlocks) {
        super(source);
        this.timestamp = timestamp;
        this.numFilesRemoved = numFilesRemoved;
        this.numBadBlocks = numBadBlocks;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getNumFilesRemoved() {
        return numFilesRemoved;
    }

    public long getNumBadBlocks() {
        return numBadBlocks;
    }
}
