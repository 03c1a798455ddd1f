package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;

import java.util.Comparator;

/**
 * Orders the computers to restore from: connected ones first, then by display name.
 */
public class RestoreComputerComparator implements Comparator<ComputerModel> {

    @Override
    public int compare(ComputerModel c1, ComputerModel c2) {
        return buildSortKey(c1).compareTo(buildSortKey(c2));
    }

    private String buildSortKey(ComputerModel c) {
        return (ComputerListModel.getInstance().isConnected(c) ? "0" : "1") + c.getDisplayName();
    }
}
