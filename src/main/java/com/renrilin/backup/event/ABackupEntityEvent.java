/*
 * Base for events whose source is a BackupEntity. The constructor accepts only that type, so
 * getBackupEntity can cast the source back.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

public abstract class ABackupEntityEvent extends ABackupEvent implements IBackupEntityEvent {

	private static final long serialVersionUID = -3037303957726597464L;

	public ABackupEntityEvent(BackupEntity<?,?,?> source) {
		super(source);
	}
	
	public BackupEntity<?,?,?> getBackupEntity() {
		return (BackupEntity<?,?,?>) super.getSource();
	}
}
