package com.ixlatra.service.ui.message;

/**
 * Pauses the backup of one backup set to one target until the resume time.
 */
public class PauseBackupMessage extends ServiceMessage {

    private static final long serialVersionUID = -7204586262271823405L;

    private long guid;
    private long backupSetId;
    private long resumeTime;

    public PauseBackupMessage() {
    }

    public PauseBackupMessage(long guid, long backupSetId, long resumeTime) {
        this.guid = guid;
        this.backupSetId = backupSetId;
        this.resumeTime = resumeTime;
    }

    public long getGuid() {
        return guid;
    }

    public long getBackupSetId() {
        return backupSetId;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
