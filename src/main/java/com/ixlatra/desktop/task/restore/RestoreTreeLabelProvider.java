/*
 * Supplies the icon and per-column text for each RestoreTreeNode in the restore tree, and draws by
 * hand the rows that need special styling. getText sends column 0 to the name label, 1 to the size
 * label and 2 to the backup date, and any other column gets an empty string. isCustomCell picks
 * out deleted, empty, loading, search, unavailable and refine-search nodes; paintCustomCell then
 * fills their first cell and draws faded text in place of the default rendering. Text lookups go
 * through getString, which tries a key prefixed with the provider's name and then falls back to
 * the bare key. The owning panel is asked for the source computer and for archive availability.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.swt.tree.ITreeLabelProvider;
import com.renrilin.swt.util.ICustomCellPainter;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public class RestoreTreeLabelProvider implements ITreeLabelProvider<RestoreTreeNode>, ICustomCellPainter {

    /**
     * Panel asked for the source computer and for whether the archive is available.
     */
    final RestorePanel panel;
    
    public RestoreTreeLabelProvider(final RestorePanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean isCustomCell(final TreeItem treeItem) {
        // Every tree item must carry a RestoreTreeNode as its data, or this cast fails.
        RestoreTreeNode node = (RestoreTreeNode) treeItem.getData();
        return node.isDeleted() || node.isEmptyNode() || node.isLoadingNode() || node.isSearchNode()
            || node.isUnavailableNode() || node.isRefineSearchNode();
    }

    @Override
    public Image getImage(RestoreTreeNode node) {
        // Checked first, so deleted versions and deleted files both get the deleted icon instead
        // of their usual one.
        if (node.isDeleted()) {
            return CPImage.getImage("icon_deleted_file");
        }
        Version version = node.getVersion();
        FileVersion file = node.getFileVersion();

        if (version != null) {
            // Show the version icon for versions
            return CPImage.getImage("icon_version");
        } else if (node.isSearchNode()) {
            return CPImage.getImage("icon_search_small");
        } else if (file != null) {
            // Show system default file/folder icons
            if (file.isDirectoryAndNotBundle()) {
                return FileUtils.getFolderIcon(file.getBackupFile().getSourcePath(), file.isSymlink());
            } else {
                return FileUtils.getFileIcon(file.getBackupFile().getSourcePath(), file.isSymlink());
            }
        }

        // Any other node gets no icon.
        return null;
    }

    @Override
    public String getText(RestoreTreeNode node, int column) {
        switch (column) {
        case 0:
            return getNameLabel(node);

        case 1:
            return getSizeLabel(node);
            
        case 2:
            return getBackupDateLabel(node);

        default:
            return "";
        }
    }

    private String getNameLabel(RestoreTreeNode node) {
        Version version = node.getVersion();
        FileVersion fileVersion = node.getFileVersion();
        if (fileVersion != null) {
            // A root is a node whose parent has no parent of its own.
            boolean root = (node.getParent() != null) && (node.getParent().getParent() == null);
            // Search results can come from anywhere in the backup, so they also show the full path
            // rather than just the file name.
            if (root || node.getParent().isSearchNode()) {
                // Show the complete path for roots, or if searching
                String path = fileVersion.getBackupFile().getSourcePath();
                String name = FileUtils.getAbbreviatedPath(path);
                ComputerModel src = this.panel.getSource();
                // The Mac root transform is applied only when the source computer is this machine.
                if (src != null && src.isSelf()) {
                    name = SystemModel.transformMacRoot(name);
                }
                return name;
            } else {
                return FileUtils.getFileName(fileVersion.getBackupFile().getSourcePath());
            }
        } else if (version != null) {
            // Show the date/time representation of the version
            return CPFormatter.getLongDateString(version.getSourceLastModified());
        } else if (node.isRefineSearchNode()) {
            return getString("refineSearch");
        } else if (node.isSearchNode()) {
            if (node.isSearching()) {
                return getString("searching");
            } else {
                int searchResults = node.getChildren().size();
                // if we hit the batch size that means we have more results than was displayed
                // so subtract 1 from the search results to adjust it since we show the refine search node
                // as the last node in the list
                int batchSize = DesktopProperties.getInstance().getTreeBatchSize();
                // Example: with a batch size of 100, a search node with 101 children (100 results
                // plus the refine-search node) reports 100; with 40 children it reports 40.
                if (searchResults == batchSize + 1) {
                    searchResults -= 1;
                }
                return getString("searchResults", searchResults);
            }
        }

        return "";
    }

    private String getSizeLabel(RestoreTreeNode node) {
        Version version = node.getVersion();
        FileVersion fileVersion = node.getFileVersion();
        // Version nodes always show a size; file nodes show one only when they are not
        // directories.
        if (version != null) {
            // Show the size representation of the version
            return CPFormatter.getFileSizeString(node.getSize());
        } else if (fileVersion != null && !fileVersion.isDirectory()) {
            // Show the size representation of the file
            return CPFormatter.getFileSizeString(node.getSize());
        }

        return "";
    }

    private String getBackupDateLabel(RestoreTreeNode node) {
        Version version = node.getVersion();
        FileVersion fileVersion = node.getFileVersion();
        if (version != null) {
            // Show the date/time representation of the version
            return CPFormatter.getLongDateString(version.getTimestamp());
        } else if (fileVersion != null) {
            // Show the date/time representation of the file
            return CPFormatter.getLongDateString(fileVersion.getTimestamp());
        }

        return "";
    }

    @Override
    public void paintCustomCell(final TreeItem treeItem, final GC gc, final int columnIndex, final Rectangle drawArea) {
        RestoreTreeNode node = (RestoreTreeNode) treeItem.getData();
        int cellX = drawArea.x;
        // Each special case fills and draws only column 0; the other columns keep their normal
        // rendering.
        if (node.isDeleted()) {
            if (columnIndex == 0) {
                // The fill runs 15 pixels past the cell width; the icon goes at the cell's left
                // edge, and the text starts 4 pixels right of the icon and 2 pixels down.
                gc.fillRectangle(cellX, drawArea.y, drawArea.width + 15, drawArea.height);
                Image icon = treeItem.getImage();
                int labelX = cellX + icon.getBounds().width + 4;
                int labelY = drawArea.y + 2;
                gc.drawImage(icon, cellX, drawArea.y);
                gc.setForeground(CPColor.FADED_TEXT);
                gc.drawText(treeItem.getText(), labelX, labelY, true);
            }

            Color deletedColor = CPColor.FADED_TEXT;
            // Sets the item's foreground to the faded color so its normal-rendered columns are
            // also faded; it is only set when it differs, so repeated paints don't keep resetting
            // it.
            if (!deletedColor.equals(treeItem.getForeground())) {
                treeItem.setForeground(deletedColor);
            }
        } else if (node.isLoadingNode() || node.isEmptyNode()) {
            if (columnIndex == 0) {
                // The background fill is at least 15 pixels wide, even for a narrower cell.
                gc.fillRectangle(cellX, drawArea.y, Math.max(drawArea.width, 15), drawArea.height);
                gc.setForeground(CPColor.FADED_TEXT);
                String text = getString("empty");
                // An unavailable archive overrides both the empty and loading texts, so a loading
                // node then shows the reason it is unavailable.
                if (!this.panel.isArchiveAvailable()) {
                    RestorePanel.UnavailableReason reason = this.panel.getUnavailableReason();
                    text = RestorePanel.getUnavailableReasonName(reason);
                } else if (node.isLoadingNode()) {
                    text = getString("loading");
                }
                gc.drawText(text, cellX + 4, drawArea.y + 2, true);
            }
        } else if (node.isSearchNode()) {
            if (columnIndex == 0) {
                gc.fillRectangle(cellX, drawArea.y, drawArea.width + 15, drawArea.height);

                Image icon = treeItem.getImage();

                int labelX = cellX + icon.getBounds().width + 4;
                int labelY = drawArea.y + 2;
                gc.drawImage(icon, cellX, drawArea.y);
                gc.setForeground(CPColor.FADED_TEXT);

                gc.drawText(treeItem.getText(), labelX, labelY, true);
            }
        } else if (node.isRefineSearchNode()) {
            if (columnIndex == 0) {
                gc.fillRectangle(cellX, drawArea.y, drawArea.width + 15, drawArea.height);

                // The refine-search row has no icon, so its text starts at the cell edge.
                int labelX = cellX;
                int labelY = drawArea.y + 2;

                gc.setForeground(CPColor.FADED_TEXT);
                gc.drawText(treeItem.getText(), labelX, labelY, true);
            }
        }
    }

    public String getString(String key, Object... objects) {
        String result = CPText.getString("RestoreFileTreeLabelProvider." + key, objects);
        // A result wrapped in "!" is treated as not found, and the bare key is looked up instead.
        if (result.startsWith("!") && result.endsWith("!")) {
            result = CPText.getString(key, objects);
        }
        return result;
    }
}
