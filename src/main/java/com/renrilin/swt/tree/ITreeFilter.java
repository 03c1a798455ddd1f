package com.renrilin.swt.tree;

/**
 * Decides whether a node stays among its parent's visible children when TreeNode.filter runs.
 */
public interface ITreeFilter<TN extends TreeNode> {
    public boolean isIncluded(TN node);
}
