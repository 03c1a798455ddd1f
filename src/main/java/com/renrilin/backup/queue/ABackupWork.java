/*
 * Base class for queued background work bound to a backup entity. It records the entity's session
 * id at construction so that later isValid calls can tell whether the entity has since moved to
 * another session; subclasses supply performWork.
 */
package com.renrilin.backup.queue;

import com.renrilin.backup.BackupEntity;
import com.renrilin.queue.ABackgroundWork;

public abstract class ABackupWork extends ABackgroundWork {

	private final BackupEntity backupEntity;
	private final long sessionId;


	public ABackupWork(BackupEntity backupEntity) {
		this(null, backupEntity);
	}


	public ABackupWork(String workName, BackupEntity backupEntity) {
		super(workName);
		this.backupEntity = backupEntity;
		// The value -1 marks work with no entity, and isValid treats any captured id that is not
		// positive as always valid.
		this.sessionId = (this.backupEntity != null) ? this.backupEntity.getSessionId() : -1;
	}


	public String getId() {
		// Without an entity, the id falls back to this object's hash code as text.
		return (this.backupEntity != null) ? this.backupEntity.getIdPair() : "" + this.hashCode();
	}


	public BackupEntity getBackupEntity() {
		return this.backupEntity;
	}


	public boolean isValid() {
		boolean valid = true;
		// Example: if 5 was captured and the entity now reports 6, the work is invalid; a captured
		// 0 or -1 skips the check.
		if (this.backupEntity != null && this.sessionId > 0) {
			valid = (this.backupEntity.getSessionId() == this.sessionId);
		}
		return valid;
	}


	public abstract void performWork();


	public int getPriority() {
		return 0;
	}


	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
		buffer.append("workName = ").append(getWorkName());
		buffer.append(", enqueueTimestamp = ").append(getEnqueueTimestamp());
		buffer.append(", priority = ").append(getPriority());
		buffer.append(", sessionId = ").append(this.sessionId);
		buffer.append(", backupEntity = ").append(this.backupEntity);
		buffer.append("]");
		return buffer.toString();
	}
}
