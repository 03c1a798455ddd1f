package com.renrilin.backup.event;

/**
 * Event dispatched when the paths assigned to a backup set have changed.
 */
public class BackupSetPathsChangedEvent extends ABackupEvent {
    
    private static final long serialVersionUID = 8395277898358078202L;
    private final Long backupSetId;

    public BackupSetPathsChangedEvent(Long backupSetId) {
        // Like the destinations event, the source is a constant string, and the set is identified
        // only by backupSetId.
        super("BackupSetPathsChangedEvent");
        this.backupSetId = backupSetId;
    }

    
    public Long getBackupSetId() {
        return backupSetId;
    }
}
