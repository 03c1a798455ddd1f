/*
 * Labels remote directory rows with each path's name and file icon. Placeholder rows get no icon
 * and a run of spaces as their label, and a faded loading text is painted over them.
 */
package com.ixlatra.desktop.components.tree;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.util.ICustomCellPainter;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public class RemoteDirectoryLabelProvider implements ILabelProvider, ICustomCellPainter {

    public Image getImage(Object item) {
        if (item instanceof LoadingNode) {
            return null;
        }
        RemotePath path = (RemotePath) item;
        return FileUtils.getIcon(path);
    }

    public String getText(Object item) {
        if (item instanceof LoadingNode) {
            return "                   "; // blank placeholder; the loading text is drawn by paintCustomCell
        }
        RemotePath path = (RemotePath) item;
        return path.getName();
    }

    public void addListener(ILabelProviderListener listener) {
    }

    public void dispose() {
    }

    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }

    /*
     * ICustomCellPainter
     */
    public boolean isCustomCell(TreeItem treeItem) {
        // Only rows whose data is a LoadingNode are painted by hand.
        if (treeItem == null) {
            return false;
        }
        return treeItem.getData() instanceof LoadingNode;
    }

    public void paintCustomCell(TreeItem treeItem, GC gc, int columnIndex, Rectangle drawArea) {
        if (this.isCustomCell(treeItem)) {
            gc.setForeground(CPColor.FADED_TEXT);
            // The text goes 2 pixels below the cell top, with a transparent background.
            gc.drawText(CPText.getString("loading"), drawArea.x, drawArea.y + 2, true);
        }
    }

}
