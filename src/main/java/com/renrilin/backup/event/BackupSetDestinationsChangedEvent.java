package com.renrilin.backup.event;

/**
 * Event dispatched when the destinations assigned to a backup set have changed.
 */
public class BackupSetDestinationsChangedEvent extends ABackupEvent {
    
    private static final long serialVersionUID = -7788506736906104976L;
    private final Long backupSetId;
    
    
    public BackupSetDestinationsChangedEvent(Long backupSetId) {
        // The source is a fixed name string, not an object. Listeners must use getBackupSetId to
        // tell which set changed.
        super("BackupSetDestinationsChangedEvent");
        this.backupSetId = backupSetId;
    }
    

    public Long getBackupSetId() {
        return backupSetId;
    }
}
