/*
 * Shared integer constants for tree cell top padding and check box width.
 */
package com.ixlatra.desktop;

public interface WindowsOS {

    public static final int TREE_CELL_PADDING_TOP = 2;

    public static final int CHECK_BOX_WIDTH = 15;

}
