/*
 * Holds backup sets in the order they are added, which the rule walks as priority order, and the
 * largest destination count seen, which limits its completion rounds.
 */
package com.renrilin.backup.selector;

import java.util.ArrayList;
import java.util.List;

public class SortedBackupSets<T extends ISelectableTargetSet> {
	private final List<IBackupSet<T>> sets = new ArrayList<IBackupSet<T>>();
	private int maxDestinations;

	public SortedBackupSets() {
		super();
	}

	public void add(IBackupSet<T> set) {
		sets.add(set);
	}

	public List<IBackupSet<T>> getSets() {
		return sets;
	}

	public int getMaxDestinations() {
		return maxDestinations;
	}

	/**
	 * Only ever raises the maximum; if never called it stays 0, and the rule then recommends
	 * nothing.
	 */
	public void updateMax(int numDestinations) {
		if (numDestinations > maxDestinations) {
			this.maxDestinations = numDestinations;
		}
	}

	@Override
	public String toString() {
		return "SortedBackupSets[maxDestinations=" + maxDestinations + ", " + sets + "]";
	}
}
