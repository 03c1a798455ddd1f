/*
 * Gives the selection rule a set's count of completed destinations and its available incomplete
 * target sets.
 */
package com.renrilin.backup.selector;

import java.util.ArrayList;

public interface IBackupSet<T extends ISelectableTargetSet> {

	int getNumberOfCompletedDestinations();

	ArrayList<T> getAvailableIncompleteTargetSets(StringBuilder logBuffer);

}
