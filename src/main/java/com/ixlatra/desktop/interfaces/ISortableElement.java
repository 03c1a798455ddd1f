package com.ixlatra.desktop.interfaces;

/**
 * Elements that are ordered by an integer priority.
 */
public interface ISortableElement {

	// Position of this element in the sort order
	public int getPriority();
}
