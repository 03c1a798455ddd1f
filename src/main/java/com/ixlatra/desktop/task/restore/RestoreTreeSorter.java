package com.ixlatra.desktop.task.restore;

import com.renrilin.swt.tree.ITreeSorter;

public class RestoreTreeSorter implements ITreeSorter<RestoreTreeNode> {

    public static enum Column {
        NAME, SIZE, LAST_BACKED_UP
    }

    private boolean ascending = true;
    private Column column = Column.NAME;

    @Override
    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public void setColumn(Enum column) {
        // Converts by constant name, so the enum passed must have a NAME, SIZE or LAST_BACKED_UP
        // constant, or valueOf throws.
        this.column = Column.valueOf(column.name());
    }

    @Override
    public int compare(RestoreTreeNode n1, RestoreTreeNode n2) {
        long result = 0;

        // Search nodes go first but are flipped by the direction below. Refine nodes return early,
        // so they stay last in both directions.
        if (n1.isSearchNode()) {
            result = -1;
        } else if (n2.isSearchNode()) {
            result = 1;
        } else if (n1.isRefineSearchNode()) {
            // Always place the refine search node last
            return 1;
        } else if (n2.isRefineSearchNode()) {
            // Always place the refine search node last
            return -1;
        } else if (n1.isDirectory() && !n2.isDirectory()) {
            // Always place directories before files
            result = -1;
        } else if (!n1.isDirectory() && n2.isDirectory()) {
            // Always place directories before files
            result = 1;
        } else {
            long t1 = n1.getSortTimestamp();
            long t2 = n2.getSortTimestamp();
            if (this.column.equals(Column.LAST_BACKED_UP) && (t1 != t2)) {
                // Only the sign of the difference is used, so the long subtraction is never cast
                // down to int.
                result = t1 - t2;
            } else if (this.column.equals(Column.SIZE) && (n1.getSize() != n2.getSize())) {
                result = n1.getSize() - n2.getSize();
            } else {
                // Fallback on sorting by name
                boolean version = (n1.getVersion() != null);

                if (version) {
                    // Versions are ordered newest first
                    result = n2.getSortTimestamp() - n1.getSortTimestamp();
                } else {
                    result = n1.getSortName().toLowerCase().compareTo(n2.getSortName().toLowerCase());
                }
            }
        }

        int direction = this.ascending ? 1 : -1;
        // Collapses the result to plus or minus one. Equal nodes give 0.
        return (result == 0) ? 0 : (result < 0) ? (-1 * direction) : (1 * direction);
    }

}
