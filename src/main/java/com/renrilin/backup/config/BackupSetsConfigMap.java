/*
 * Keeps the backup sets keyed by id and treats list order as priority order: values() sorts with
 * BackupSetsComparator, so the first entry counts as highest priority. A new set takes the next
 * priority number, the map size right after insertion, and reorderBackupSets renumbers all sets
 * 1..n by sorted position. Destination queries and bulk add or remove walk every set. Once
 * convertVariables has run, the stored userHome is also applied to sets added later through
 * addEntry.
 */
package com.renrilin.backup.config;

import com.renrilin.config.ConfigMap;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueId;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BackupSetsConfigMap extends ConfigMap<Long, BackupSetConfig> {

	private static final long serialVersionUID = -6706543425270396210L;
	private static final Logger log = LoggerFactory.getLogger(BackupSetsConfigMap.class);
	private boolean convertVariables;
	private String userHome;

	public BackupSetsConfigMap() {
		// When empty, the map gets the default set with id 1 and no name, which takes priority 1
		// as the first entry.
		if (this.isEmpty()) {
			addNewDefaultBackupSet(null);
		}
	}

	@Override
	public synchronized List<BackupSetConfig> values() {
		List<BackupSetConfig> values = super.values();
		// Callers of values() see sets in comparator order; the synchronized override keeps the
		// read and the sort together.
		Collections.sort(values, new BackupSetsComparator());
		return values;
	}

	public BackupSetConfig getDefaultBackupSet() {
		return get(BackupSetConfig.DEFAULT_ID);
	}

	public BackupSetConfig getHighestPriorityBackupSet() {
		List<BackupSetConfig> sets = values();

		// Null when the map holds no sets.
		return (sets.size() > 0) ? sets.get(0) : null;
	}

	public BackupSetConfig getHighestPriorityBackupSet(Long destinationGuid) {
		List<BackupSetConfig> sets = values();
		// Returns the first set in priority order that targets the destination. With no match it
		// falls back to the first set overall, and returns null only when the map is empty.
		for (BackupSetConfig set : sets) {
			if (set.isDestination(destinationGuid)) {
				return set;
			}
		}

		return (sets.size() > 0) ? sets.get(0) : null;
	}

	public Integer getLowestPriority() {
		List<BackupSetConfig> sets = values();
		// Requires at least one set; the last set in sorted order supplies the value.
		BackupSetConfig lastSet = sets.get(sets.size() - 1);

		return lastSet.priority.getValue();
	}

	public long getBackupSetPathsLastModifiedSum(Long destinationGuid) {
		// Adds up lastModified for each set that targets the destination; sets with 100 and 250
		// give 350, and no match gives 0.
		long lastModSum = 0;
		for (BackupSetConfig b : values()) {
			if (b.isDestination(destinationGuid)) {
				long lastMod = b.backupPaths.lastModified.getValue();
				lastModSum += lastMod;
			}
		}
		return lastModSum;
	}

	public boolean isPathVariablesReplaced() {
		for (BackupSetConfig set : values()) {
			if (set.backupPaths.pathSet.isVariablesConverted()) {
				return true;
			}
		}
		return false;
	}

	public boolean isDestination(long guid) {
		for (BackupSetConfig set : values()) {
			if (set.isDestination(guid)) {
				return true;
			}
		}
		return false;
	}

	public boolean isDestination() {
		for (BackupSetConfig set : values()) {
			if (!set.destinations.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any set holding this destination has it locked; sets without it are skipped.
	 */
	public boolean isDestinationLocked(long guid) {
		for (BackupSetConfig set : values()) {
			DestinationConfig destinationConfig = set.destinations.get(guid);
			if (destinationConfig != null) {
				if (destinationConfig.isLocked()) {
					return true;
				}
			}
		}
		return false;
	}

	public Set<Long> getSetsForDestination(long guid) {
		Set<Long> setIds = new HashSet<Long>();
		for (BackupSetConfig set : values()) {
			if (set.isDestination(guid)) {
				setIds.add(set.getId());
			}
		}
		return setIds;
	}

	public boolean isReadyForBackup() {
		for (BackupSetConfig set : values()) {
			if (set.isReadyForBackup()) {
				return true;
			}
		}
		return false;
	}

	public boolean addDestination(Long destinationGuid) {
		boolean added = false;
		for (BackupSetConfig set : values()) {
			// The non-short-circuit |= keeps adding to every set after one succeeds, each set
			// getting its own DestinationConfig; the result is true if at least one set accepted
			// it.
			added |= set.destinations.add(new DestinationConfig(destinationGuid));
		}
		return added;
	}

	public boolean removeDestination(Long destinationGuid) {
		boolean removed = false;
		for (BackupSetConfig set : values()) {
			// Same pattern as addDestination: every set is visited, and the result is true if any
			// set reported a removal.
			removed |= set.destinations.remove(destinationGuid);
		}
		return removed;
	}

	public BackupSetConfig addNewDefaultBackupSet(String defaultBackupSetName) {
		// Only valid while no default set exists; with assertions disabled the check is skipped.
		assert !containsKey(BackupSetConfig.DEFAULT_ID);
		return addNewBackupSet(BackupSetConfig.DEFAULT_ID, defaultBackupSetName);
	}

	public BackupSetConfig addNewBackupSet(String backupSetName) {
		return addNewBackupSet(UniqueId.generateId(), backupSetName);
	}

	/**
	 * Creates a new backup set that is a copy of the given one.
	 * 
	 * @param setName
	 *        - name of the new set
	 * @param backupSet -
	 *        source of the copy
	 */
	public BackupSetConfig addNewCopyOfABackupSet(String setName, BackupSetConfig backupSet) {
		// The copy gets a fresh id and the new name; addNewSet then replaces the copied priority
		// with the next number.
		BackupSetConfig copy = backupSet.getCopy();
		copy.setId(UniqueId.generateId());
		copy.name.setValue(setName);
		addNewSet(copy);
		return copy;
	}

	public BackupSetConfig addNewBackupSet(Long backupSetId, String backupSetName) {
		BackupSetConfig set = new BackupSetConfig(backupSetId, backupSetName);
		addNewSet(set);
		return set;
	}

	private void addNewSet(BackupSetConfig set) {
		// Priority is set after insertion so size() already counts the new set: adding to a map of
		// two sets gives priority 3.
		add(set);
		set.priority.setValue(size());
	}

	@Override
	protected synchronized boolean addEntry(BackupSetConfig v) {
		boolean added = super.addEntry(v);
		// Converts only newly inserted sets, and only after convertVariables has switched
		// conversion on.
		if (added && convertVariables) {
			v.backupPaths.pathSet.convertVariables(userHome);
		}
		return added;
	}

	public void convertVariables(String userHome) {
		// Stored so that sets added later get the same conversion in addEntry.
		this.convertVariables = true;
		this.userHome = userHome;
		for (BackupSetConfig set : values()) {
			set.backupPaths.pathSet.convertVariables(userHome);
		}

	}

	/**
	 * Reorder backup sets without favouring any changed set.
	 */
	public void reorderBackupSets() {
		reorderBackupSets(null, null);
	}

	/**
	 * Reorder backup sets and renumber their priorities from 1.
	 * 
	 * @param changedSetId -
	 *        id of the backup set that has been changed in some way to prompt the reordering
	 * @param higherPty -
	 *        true if the changed backup set's priority should be higher than others who have the same priority
	 */
	public void reorderBackupSets(Long changedSetId, Boolean higherPty) {
		// Uses the superclass list so it is sorted once, with the tie-breaking comparator rather
		// than the plain one.
		List<BackupSetConfig> sets = super.values();
		Collections.sort(sets, new BackupSetsComparator(changedSetId, higherPty));
		for (int i = 0; i < sets.size(); i++) {
			// Position decides priority. If the changed set C ties with B at 2 and higherPty is
			// true, C sorts ahead of B; sitting second and third, C gets 2 and B gets 3.
			int correctPty = i + 1;
			long id = sets.get(i).getId();
			BackupSetConfig set = this.get(id);
			// Only sets whose priority is missing or different are rewritten. The lock flag is
			// cleared just for the write and then restored, so renumbering leaves each set's lock
			// state as it was.
			if ((set.priority.getValue() == null) || (set.priority.getValue() != correctPty)) {
				log.debug("Fix backup set priority from {} to {}.", set.priority.getValue(), correctPty);
				boolean locked = set.priority.isLocked();
				set.priority.setLocked(false);
				set.priority.setValue(correctPty);
				set.priority.setLocked(locked);
			}
		}
	}

	/**
	 * Orders sets for priority lists in four steps. Sets without a priority go last, then lock
	 * state separates sets, then priority values decide. Ties are broken by the changed set or by
	 * name.
	 */
	public static class BackupSetsComparator implements Comparator<BackupSetConfig> {

		private final Long changedSetId;
		private final Boolean higherPty;

		public BackupSetsComparator() {
			this.changedSetId = null;
			this.higherPty = null;
		}

		public BackupSetsComparator(Long changedSetId, Boolean higherPty) {
			this.changedSetId = changedSetId;
			this.higherPty = higherPty;
		}

		@Override
		public int compare(BackupSetConfig o1, BackupSetConfig o2) {
			// anything that doesn't even have a priority is the last
			if ((o2 == null) || !o2.priority.hasValue()) {
				return -1;
			}
			if ((o1 == null) || !o1.priority.hasValue()) {
				return 1;
			}
			// Locked and unlocked priorities are ordered apart from each other.
			if (o1.priority.isLocked() != o2.priority.isLocked()) {
				return LangUtils.compare(o1.priority.isLocked(), o2.priority.isLocked(), false);
			}

			if (!o1.priority.equals(o2.priority)) {
				return LangUtils.compare(o1.priority.getValue(), o2.priority.getValue(), false);
			}

			// On equal priority the changed set goes ahead of the other when higherPty is true and
			// behind it when false; both fields must be non-null for this rule to apply.
			if ((changedSetId != null) && (higherPty != null) && (changedSetId.equals(o1.getId()))) {
				return (higherPty) ? -1 : 1;
			} else if ((changedSetId != null) && (higherPty != null) && (changedSetId.equals(o2.getId()))) {
				return (higherPty) ? 1 : -1;
			} else {
				// Remaining ties fall back to comparing names.
				return LangUtils.compare(o1.name.getValue(), o2.name.getValue(), false);
			}
		}
	}
}
