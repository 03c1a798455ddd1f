/*
 * Orders computers so that destinations of the given backup set come first, then sorts by display
 * name. The same guid compares as equal; otherwise the two sort keys are compared as strings.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.model.ComputerModel;
import com.renrilin.backup.config.BackupSetConfig;

import java.util.Comparator;

public class BackupDestinationComparator implements Comparator<ComputerModel> {
    private final BackupSetConfig set;

    public BackupDestinationComparator(BackupSetConfig set) {
        this.set = set;
    }

    @Override
    public int compare(ComputerModel c1, ComputerModel c2) {
        // Equal guids give 0 even when display names differ. Different guids with the same name
        // and the same destination status also give 0, because their keys match.
        if (c1.getGuid() == c2.getGuid()) {
            return 0;
        }

        String c1Key = buildSortKey(c1);
        String c2Key = buildSortKey(c2);

        return c1Key.compareTo(c2Key);
    }

    // destinations of the set sort first, then by display name
    private String buildSortKey(ComputerModel c) {
        StringBuffer key = new StringBuffer();
        // A null set gives every computer "1". A destination named Zed gets key "0Zed", which
        // sorts before "1Alpha" for a computer that is not a destination.
        key.append((set != null) && set.isDestination(c.getGuid()) ? "0" : "1");
        key.append(c.getDisplayName());
        return key.toString();
    }
}
