/*
 * Supplies the icons and text for the rows of the backup selection tree, and paints some rows
 * itself. getImage shows a warning icon for host-excluded nodes, the file's own icon for other
 * nodes, and no icon for loading nodes. isCustomCell picks the rows that paintCustomCell draws:
 * loading, ignored and missing paths, each in faded text.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.io.FileUtility;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.tree.ITreeLabelProvider;
import com.renrilin.swt.util.ICustomCellPainter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public class BackupSelectionTreeLabelProvider implements ITreeLabelProvider<BackupSelectionTreeNode>, ICustomCellPainter {

    @Override
    public Image getImage(final BackupSelectionTreeNode node) {
        final RemotePath path = node.getRemotePath();

        // Check for loading node
        if (node.isLoadingNode()) {
            // Loading nodes get no icon, because paintCustomCell draws their whole row, including
            // the loading text.
            return null;
        }

        // Check for paths excluded on this host
        if (node.isExcludedForHost()) {
            // Bundles are directories on disk, but they are shown with the file warning icon
            // instead of the folder icon.
            final boolean pkg = FileUtility.isBundle(path.getComparePath());
            if (node.isDirectory() && !pkg) {
                return CPImage.getImage("icon_folder_warning");
            } else {
                return CPImage.getImage("icon_warning_file");
            }
        }

        // All other nodes use the icon chosen for the path itself.
        return FileUtils.getIcon(path);
    }

    @Override
    public String getText(final BackupSelectionTreeNode node, final int column) {
        // Every column shows the node's name, and the column index is not used.
        return node.getName();
    }

    @Override
    public boolean isCustomCell(final TreeItem treeItem) {
        // An item with no item or no node data is never custom-painted.
        if (treeItem == null) {
            return false;
        }

        final BackupSelectionTreeNode node = (BackupSelectionTreeNode) treeItem.getData();
        if (node == null) {
            return false;
        }

        // This check follows the same order as the branches in paintCustomCell: loading first,
        // then ignored, then missing.
        return (node.isLoadingNode() || node.isIgnore() || !node.exists());
    }

    @Override
    public void paintCustomCell(final TreeItem treeItem, final GC gc, final int columnIndex, final Rectangle drawArea) {
        // On Solaris and Linux no icon is drawn for missing paths, and the text is shifted 15
        // pixels to keep it aligned.
        final boolean noImage = (SystemProperties.isOs(Os.Solaris) || SystemProperties.isOs(Os.Linux));
        final BackupSelectionTreeNode node = (BackupSelectionTreeNode) treeItem.getData();

        // The loading and ignored rows start painting 15 pixels left of the cell to cover the
        // checkbox area, and their width grows by 15 to match.
        final int hideCheckboxX = drawArea.x - 15;
        // For example, a cell at x 20 gives x 35 on Solaris and Linux, and 20 on other systems.
        final int x = (noImage ? drawArea.x + 15 : drawArea.x);

        if (node.isLoadingNode()) {
            final String loading = CPText.getString("BackupFileTreeLabelProvider.loading");
            // For a cell at x 20 that is 100 wide, the fill covers x 5 to 120.
            gc.fillRectangle(hideCheckboxX, drawArea.y, drawArea.width + 15, drawArea.height);
            gc.setForeground(CPColor.FADED_TEXT);
            gc.drawText(loading, hideCheckboxX + 4, drawArea.y + 2, true);
        } else if (node.isIgnore()) {
            gc.fillRectangle(hideCheckboxX, drawArea.y, drawArea.width + 15, drawArea.height);

            final Image icon = this.getIgnoreIcon(node);
            // The icon is drawn at the cell's own x, and the text starts 4 pixels after the icon's
            // width.
            gc.drawImage(icon, drawArea.x, drawArea.y);
            gc.setForeground(CPColor.FADED_TEXT);
            gc.drawText(treeItem.getText(), drawArea.x + icon.getBounds().width + 4, drawArea.y + 2, true);
        } else if (!node.exists()) {
            gc.fillRectangle(x, drawArea.y, drawArea.width, drawArea.height);

            int iconWidth = 0;
            if (!noImage) {
                // For a missing path that is also excluded on this host, this is the warning icon.
                final Image icon = getImage(node);
                gc.drawImage(icon, drawArea.x, drawArea.y);
                iconWidth = icon.getBounds().width;
            }
            gc.setForeground(CPColor.FADED_TEXT);
            // For example, with x 20 and a 16 pixel icon, the text starts at 40.
            gc.drawText(treeItem.getText(), x + iconWidth + 4, drawArea.y + 2, true);
        }
    }

    private Image getIgnoreIcon(final BackupSelectionTreeNode node) {
        assert node != null;
        assert node.isIgnore();

        // Every ignored node gets this same icon; the asserts check the caller's precondition only
        // when assertions are enabled.
        return CPImage.getImage("icon_non_selectable_user_file");
    }

}
