package com.renrilin.swt.tree;

import java.util.Comparator;

/**
 * Comparator for sibling nodes, used by TreeNode.sort, with a settable sort column and direction.
 */
public interface ITreeSorter<T extends TreeNode> extends Comparator<T> {

    void setAscending(boolean ascending);

    void setColumn(Enum column);
}
