/*
 * Tree node for a file browser that is either a real file or directory entry (TYPICAL) or a
 * placeholder row of one special kind, fixed at construction. Equality and hashing widen the base
 * node's rules to also require the same parent and the same node kind. isChildren decides whether
 * a node can hold children from its root status, kind, directory flag and loaded children.
 */
package com.ixlatra.desktop.model;

import com.renrilin.swt.tree.CheckedTreeNode;
import com.renrilin.utils.LangUtils;

/**
 * Define common methods found in file tree nodes.
 */
public abstract class FileTreeNode<T extends CheckedTreeNode<T>> extends CheckedTreeNode<T> {

	public static enum SpecialNode {
		EMPTY, LOADING, UNAVAILABLE, SEARCH, TYPICAL, REFINE_SEARCH
	}

	private long size;

	/**
	 * Set once; the one-argument constructor uses TYPICAL. It drives every isXxxNode check and
	 * takes part in equals and hashCode.
	 */
	private final SpecialNode nodeType;

	public FileTreeNode(T parent) {
		this(parent, SpecialNode.TYPICAL);
	}

	public FileTreeNode(T parent, SpecialNode nodeType) {
		super(parent);
		this.nodeType = nodeType;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FileTreeNode) {
			final FileTreeNode node = (FileTreeNode) obj;
			// Two nodes that are equal under the base rule but sit under different parents, or are
			// of different kinds (e.g. a LOADING and an EMPTY placeholder), are unequal.
			return super.equals(obj) && LangUtils.equals(this.getParent(), node.getParent()) && this.nodeType.equals(node.nodeType);
		} else {
			return super.equals(obj);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes in the same two extra fields that equals compares, so equal nodes keep equal
		// hashes.
		result = prime * result + ((this.nodeType == null) ? 0 : this.nodeType.hashCode());
		final T parentNode = getParent();
		result = prime * result + ((parentNode == null) ? 0 : parentNode.hashCode());

		return result;
	}

	abstract public boolean isDirectory();

	public long getSize() {
		return this.size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public boolean isLoadingNode() {
		return nodeType == SpecialNode.LOADING;
	}

	public boolean isEmptyNode() {
		return nodeType == SpecialNode.EMPTY;
	}

	public boolean isUnavailableNode() {
		return nodeType == SpecialNode.UNAVAILABLE;
	}

	public boolean isSearchNode() {
		return nodeType == SpecialNode.SEARCH;
	}

	public boolean isRefineSearchNode() {
		return nodeType == SpecialNode.REFINE_SEARCH;
	}

	@Override
	public boolean isChildren() {
		if (getParent() == null) {
			// The root always has children
			return true;
		}
		if (isLoadingNode()) {
			return false;
		}
		if (!isDirectory()) {
			// Files do not have children
			return false;
		}
		if (isChildrenLoaded() && getChildren().isEmpty()) {
			// If the children were already loaded and is empty then do not have
			// children
			return false;
		}
		// A directory whose children are not loaded yet counts as having children until they are
		// loaded and found empty.
		return true;
	}

}
