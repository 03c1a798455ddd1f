package com.renrilin.backup.event;

/**
 * Event dispatched when the retention policy of a backup set has changed.
 */
public class BackupSetRetentionPolicyChangedEvent extends ABackupEvent {

    private static final long serialVersionUID = -1971489694917281921L;
 
    private final Long backupSetId;
    
    
    public BackupSetRetentionPolicyChangedEvent(Long backupSetId) {
        // The source is a constant string. backupSetId, which may be null, is the only way to tell
        // sets apart.
        super("BackupSetRetentionPolicyChangedEvent");
        this.backupSetId = backupSetId;
    }


    public Long getBackupSetId() {
        return backupSetId;
    }
    
}
