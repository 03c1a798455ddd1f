package com.renrilin.backup.selector;

import java.util.ArrayList;

/**
 * Logic for selecting backup targets in priority order.
 * 
 */
public class BackupSelectorRule<T extends ISelectableTargetSet<T>> {

	/**
	 * Recommend by requiring one completed destination per backup set first, then more, and proceed in backup set order.
	 */
	public T getRecommended(SortedBackupSets<T> backupSets, StringBuilder logBuffer) {

		// Increase the number of required completed destinations step by step, and in each step,
		// proceed in backup set order.
		int maxDests = backupSets.getMaxDestinations();
		// Pass n looks for the first set, in config order, that has fewer than n completed
		// destinations. Every set gets a first complete copy before any set gets a second. With
		// maxDests 0, null is returned.
		for (int numDestinations = 1; numDestinations <= maxDests; numDestinations++) {
			for (IBackupSet<T> backupSet : backupSets.getSets()) {
				T targetSet = getRecommendedForBackupSet(numDestinations, backupSet, logBuffer);
				if (targetSet != null) {
					return targetSet;
				}
			}
		}

		return null;
	}

	private T getRecommendedForBackupSet(int numDestinations, IBackupSet<T> backupSet, StringBuilder logBuffer) {

		int numCompleted = backupSet.getNumberOfCompletedDestinations();

		// Sets that already have enough completed destinations are left out of this pass and come
		// back in later passes.
		if (numCompleted >= numDestinations) {
			logBuffer.append("    SKIP SET (has enough completed destinations) numDestinations=" + numDestinations + ", numCompleted=" + numCompleted
					+ ", " + backupSet + "\n");
			return null;
		}

		T recommended = null;

		ArrayList<T> available = backupSet.getAvailableIncompleteTargetSets(logBuffer);

		for (T targetSet : available) {

			if (recommended == null) {
				// #01 --- RECOMMENDED (first) ---
				// choose untouched target - it's the first available in this backup set
				recommended = targetSet;
				if (BackupSelector.finer()) {
					logBuffer.append("    RECOMMENDED (first for set) - " + recommended.toId() + "\n");
				}
			} else {
				// compare for recommended
				int remaining = targetSet.getNumRemainingFilesToBackup();
				int recRemaining = recommended.getNumRemainingFilesToBackup();

				// Distance takes precedence over remaining count. Ties keep the earlier
				// destination in config order.
				int compareDistance = targetSet.compareDistance(recommended);

				// #02 --- RECOMMENDED (more complete) ---
				// same distance - choose the one with fewer remaining
				if (compareDistance == 0) {
					if (remaining < recRemaining) {
						recommended = targetSet;
						if (BackupSelector.finer()) {
							logBuffer.append("    RECOMMENDED (more complete for set) - " + targetSet.toId() + "\n");
						}
					}
				}
				// #03 --- RECOMMENDED (closer) ---
				// target is closer - choose the closer one, even if there are more remaining
				else if (compareDistance < 0) {
					recommended = targetSet;
					if (BackupSelector.finer()) {
						logBuffer.append("    RECOMMENDED (closer for set) - " + targetSet.toId() + "\n");
					}
				}
			}
		}

		return recommended;
	}
}
