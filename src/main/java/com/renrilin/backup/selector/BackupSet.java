package com.renrilin.backup.selector;

import com.renrilin.backup.config.BackupSetConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Backup Set identifier and basic state of its targets. This is not managed in the manager so we don't add sync issues. This simply groups the
 * basic info together so it can be prioritized.
 * 
 */
class BackupSet implements IBackupSet<TargetSet> {
	private final BackupSelector backupSelector;
	private final BackupSetConfig backupSetConfig;

	private final List<TargetSet> targets = new ArrayList<TargetSet>();

	public BackupSet(BackupSelector backupSelector, BackupSetConfig backupSetConfig) {
		super();
		this.backupSelector = backupSelector;
		this.backupSetConfig = backupSetConfig;
	}

	public void add(TargetSet ts) {
		targets.add(ts);
	}

	@Override
	public int getNumberOfCompletedDestinations() {
		// find number of completed destinations
		int numCompleted = 0;
		for (TargetSet targetSet : targets) {
			// Completed means zero remaining files, whether or not the destination is available
			// right now.
			if (targetSet.getStats().getNumRemainingFilesToBackup() == 0) {
				numCompleted++;
			}
		}
		return numCompleted;
	}

	@Override
	public ArrayList<TargetSet> getAvailableIncompleteTargetSets(StringBuilder logBuffer) {
		ArrayList<TargetSet> incomplete = new ArrayList<TargetSet>();

		for (TargetSet targetSet : targets) {
			// Only destinations that have work, are available and are OK to run go into the
			// result, in config order.
			if (targetSet.getStats().getNumRemainingFilesToBackup() > 0) {
				// 3. Destination must be available for backup
				boolean available = backupSelector.isAvailableForBackup(targetSet.getBackupTarget(), logBuffer);
				if (available) {
					// 4. Backup must be runnable (not paused, within run window)
					boolean okToRecommend = backupSelector.isOkToRecommendForBackup(targetSet, logBuffer);
					if (okToRecommend) {
						// 5. Available for recommendation. Add to list.
						incomplete.add(targetSet);
					}
				}
			} else {
				// 2. Skip destination if nothing todo
				if (BackupSelector.finer()) {
					logBuffer.append("    SKIP (nothing todo) - " + targetSet.toId() + "\n");
				}
			}
		}

		return incomplete;
	}

	@Override
	public String toString() {
		return "backupSetId=" + backupSetConfig.getId() + ", #targets=" + targets.size();
	}
}
