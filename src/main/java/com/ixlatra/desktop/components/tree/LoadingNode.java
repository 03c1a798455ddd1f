/*
 * Placeholder tree element that keeps the parent object it stands under.
 */
package com.ixlatra.desktop.components.tree;

public class LoadingNode {

    final private Object parent;

    public LoadingNode(Object parent) {
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }
}
