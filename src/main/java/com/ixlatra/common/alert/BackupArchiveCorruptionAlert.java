/*
 * Records one corruption finding for a backup going from a source to a target, together with a
 * timestamp, a count of files removed and a count of bad blocks. It carries the WARNING flag and
 * expiration Long.MAX_VALUE. Callers read the counts through the getters.
 */
package com.ixlatra.common.alert;

public class BackupArchiveCorruptionAlert extends AbstractAlert {
    private static final long serialVersionUID = -5061842609370288457L;
    private final long sourceGuid;
    private final long targetGuid;
    private final long timestamp;
    private final int numFilesRemoved;
    private final long numBadBlocks;

    public BackupArchiveCorruptionAlert(final long sourceGuid, final long targetGuid, final long timestamp, final int numFilesRemoved, final long numBadBlocks) {
        super(Long.MAX_VALUE, IAlert.Flag.WARNING);
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.timestamp = timestamp;
        this.numFilesRemoved = numFilesRemoved;
        this.numBadBlocks = numBadBlocks;
    }

    /**
     * Uses the literal class simple name rather than getClass, so for source 5 and target 9 the
     * guid is BackupArchiveCorruptionAlert_5->9, even in a subclass.
     */
    @Override
    public String getGuid() {
        // One alert per source and target pair
        return BackupArchiveCorruptionAlert.class.getSimpleName() + "_" + sourceGuid + "->" + targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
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

    @Override
    public String getHistoryMessage() {
        return "";
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }
}
