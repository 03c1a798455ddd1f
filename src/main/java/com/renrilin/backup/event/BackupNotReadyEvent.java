/*
 * Reports that a backup entity is not ready. It carries the BackupNotReadyCode given at
 * construction, and getNotReadyCode returns that code unchanged.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;

public class BackupNotReadyEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = 557808102773445034L;

	private final BackupNotReadyCode notReadyCode;
	
	public BackupNotReadyEvent(BackupEntity source, BackupNotReadyCode notReadyCode) {
		super(source);
		this.notReadyCode = notReadyCode;
	}

	public BackupNotReadyCode getNotReadyCode() {
		return notReadyCode;
	}
}
