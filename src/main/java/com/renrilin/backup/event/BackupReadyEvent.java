/*
 * Reports that a backup entity is ready, adding nothing beyond the entity source.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

public class BackupReadyEvent extends ABackupEntityEvent {

	private static final long serialVersionUID = -4713958956348787215L;

	public BackupReadyEvent(BackupEntity source) {
		super(source);
	}
}
