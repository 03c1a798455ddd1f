/*
 * Pairs a backup client with a backup set id so the pair can be ranked and chosen as a target set.
 * Distance comparisons are delegated to the clients. The remaining-file count and stats are looked
 * up again in the client's current stats for this set id on every call, so they follow later
 * updates rather than keeping a snapshot.
 */
package com.renrilin.backup.selector;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.save.FileTodoStats;

class TargetSet extends ATargetSet implements ISelectableTargetSet<TargetSet> {
	private final BackupClient backupTarget;

	public TargetSet(BackupClient backupTarget, Long backupSetId) {
		// The superclass gets the client's target id, so this object's target identity always
		// matches the wrapped client.
		super(backupTarget.getTargetId(), backupSetId);
		this.backupTarget = backupTarget;
	}

	@Override
	public int compareDistance(TargetSet other) {
		return backupTarget.compareDistance(other.backupTarget);
	}

	@Override
	public int getNumRemainingFilesToBackup() {
		return getStats().getNumRemainingFilesToBackup();
	}

	public FileTodoStats getStats() {
		return backupTarget.getStats().getFileTodoStats(getBackupSetId());
	}

	public BackupClient getBackupTarget() {
		return backupTarget;
	}

	/** Returns an id that can be used to identify target sets in logs. */
	@Override
	public String toId() {
		return "guid=" + getTargetGuid() + ", setId=" + getBackupSetId();
	}

	@Override
	public String toString() {
		return super.toString(", " + getStats() + ", " + backupTarget);
	}
}
