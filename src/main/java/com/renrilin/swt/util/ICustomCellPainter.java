/*
 * Lets a label provider claim individual tree items and draw their cells itself during paint
 * events.
 */
package com.renrilin.swt.util;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public interface ICustomCellPainter
{

    boolean isCustomCell(TreeItem treeItem);

    void paintCustomCell(TreeItem treeItem, GC gc, int index, Rectangle drawArea);

}
