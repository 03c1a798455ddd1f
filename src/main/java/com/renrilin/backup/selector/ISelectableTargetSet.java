package com.renrilin.backup.selector;

/**
 * Interface used for comparing selectable target sets.
 * 
 */
public interface ISelectableTargetSet<T> {

	int getNumRemainingFilesToBackup();

	/**
	 * Compare distance (bias) to another target set. Lower means closer. 0 means same distance.
	 */
	int compareDistance(T o);

	String toId();

}
