/*
 * Backup event that exposes the BackupEntity it concerns.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

public interface IBackupEntityEvent extends IBackupEvent {
    
	public BackupEntity getBackupEntity();
}
