package com.renrilin.swt.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base for lazily loaded tree nodes. Each holds its parent, a children list filled in batches by
 * addChildren, a set of children hidden by the last filter, and expanded and loading flags.
 * Equality, hash and natural order all use getName, so two nodes with the same name count as
 * equal, even across subclasses. filter moves children between the visible list and the hidden
 * set, and sort orders only the visible list. getName must not return null.
 */
public abstract class TreeNode<T extends TreeNode<T>> implements Comparable<T> {

    private final T parent;

    /**
     * Stays null until the first non-empty addChildren call.
     */
    private List<T> children = null;

    private Set<T> filteredChildren = null;

    // indicates that we have attempted to load children for this node
    // even if it has no children now, if childrenLoaded == true, then
    // we cannot and should not attempt to reload them again.
    private boolean childrenLoaded = false;

    private boolean expanded = false;

    private boolean loadingChildren = false;

    public TreeNode(T parent) {
        this.parent = parent;
    }

    abstract public String getName();

    abstract public boolean isChildren();

    abstract public boolean isLoadingNode();

    /**
     * Loading nodes are disabled by default; CheckboxTreeViewer undoes checks on disabled nodes.
     */
    public boolean isEnabled() {
        return !isLoadingNode();
    }

    public String getFullName() {
        return getFullName(this);
    }

    @Override
    public String toString() {
        return this.toStringName();
    }

    public String toStringName() {
        String children = "";
        if (isChildren()) {

            children = "[";
            if (!isChildrenLoaded()) {
                children += "loading";

            } else if (this.children != null) {
                children += this.children.size();

            } else {
                children += "none";
            }
            children += "]";
        }

        return this.getName() + children;
    }

    /**
     * Recurses up to the root; e.g. a root r with 2 loaded children and a child x gives "r[2] >
     * x", and a loading child shows as "r[2] > Loading...".
     */
    public static String getFullName(TreeNode child) {
        if (child.getParent() == null) {
            return child.toStringName();
        }

        String parent = getFullName(child.getParent());
        if (child.isLoadingNode()) {
            return parent + " > Loading...";
        }
        return parent + " > " + child.toStringName();
    }

    public T getParent() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
        if (obj instanceof TreeNode) {
            TreeNode<T> n = (TreeNode<T>) obj;
            return getName().equals(n.getName());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    public List<T> getChildren() {
        // With no children added this returns a new empty list on each call, so adding to it does
        // not change the node.
        return (children != null ? children : new ArrayList<T>());
    }

    public void setChildrenLoaded(boolean childrenLoaded) {
        this.childrenLoaded = childrenLoaded;
    }

    public boolean isChildrenLoaded() {
        return childrenLoaded;
    }

    public void setLoadingChildren(boolean loadingChildren) {
        this.loadingChildren = loadingChildren;
    }

    public boolean isLoadingChildren() {
        return loadingChildren;
    }

    /**
     * Empty input is ignored and leaves children null; totalSize only sets the initial capacity.
     * Children are appended with no duplicate check.
     */
    public void addChildren(List<T> children, Integer totalSize) {
        if (children.isEmpty()) {
            return;
        }
        if (this.children == null) {
            this.children =
                    totalSize != null ? new ArrayList<T>(totalSize.intValue()) : new ArrayList<T>(children.size());
        }

        this.children.addAll(children);
    }

    @Deprecated
    public void addChildren(List<T> children) {
        addChildren(children, children.size());
    }

    @Deprecated
    public void addChild(T child) {
        addChildren(Arrays.asList(child), 1);
    }

    @Override
    public int compareTo(T o) {
        return this.getName().compareTo(o.getName());
    }

    /**
     * Hidden children that now pass are first moved back and appended at the end, so call sort
     * afterwards to restore order; then visible children that fail are hidden. Loading nodes are
     * removed without being kept. A null filter shows all children. The hidden set is a HashSet
     * keyed by name, so two hidden children with equal names are stored once.
     */
    public void filter(ITreeFilter<T> filter) {
        if (children == null) {
            return;
        }

        if (filteredChildren == null) {
            filteredChildren = new HashSet<T>();
        }

        Iterator<T> filteredIter = filteredChildren.iterator();
        while (filteredIter.hasNext()) {
            T child = filteredIter.next();
            if (isIncluded(filter, child)) {
                filteredIter.remove();
                children.add(child);
            }
        }

        Iterator<T> childIter = children.iterator();
        while (childIter.hasNext()) {
            T child = childIter.next();

            // loading nodes are dropped instead of being kept as filtered
            if (child.isLoadingNode()) {
                childIter.remove();
                continue;
            }

            if (!isIncluded(filter, child)) {
                childIter.remove();
                filteredChildren.add(child);
            }
        }

    }

    public void sort(ITreeSorter<T> sorter) {
        if (children == null) {
            return;
        }

        // Without a sorter, compareTo orders the children by name.
        if (sorter != null) {
            Collections.sort(children, sorter);
        } else {
            // default by name
            Collections.sort(children);
        }
    }

    private boolean isIncluded(ITreeFilter<T> filter, T node) {
        return filter == null ? true : filter.isIncluded(node);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
