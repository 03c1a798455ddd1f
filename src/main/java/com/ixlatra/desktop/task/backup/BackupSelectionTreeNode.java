/*
 * Tree node for the backup selection tree, wrapping one RemotePath. Its checked state starts from
 * the path's selection, and it is disabled when the path's selection code is EXCLUDED. Special
 * nodes have no path, so most getters fall back to an empty string or false. Equality and hash
 * code are based on the wrapped path.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.model.FileTreeNode;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.os.file.RemotePath;

public class BackupSelectionTreeNode extends FileTreeNode<BackupSelectionTreeNode> {

    private final RemotePath path;

    public BackupSelectionTreeNode(final RemotePath path, final BackupSelectionTreeNode parent) {
        super(parent);
        this.path = path;
        // The initial check state copies the path's selection; later changes are made by the
        // viewer.
        setChecked(path.isSelected());
    }

    public BackupSelectionTreeNode(final BackupSelectionTreeNode parent, final FileTreeNode.SpecialNode nodeType) {
        super(parent, nodeType);
        // Special nodes hold no path, which is why the getters below guard against null.
        path = null;
    }

    @Override
    public String getName() {
        return (path != null) ? path.getName() : "";
    }

    public boolean isIgnore() {
        // True only when the path's selection code equals EXCLUDED.
        return path.getSelectionCode() != null && path.getSelectionCode().equals(PathSelectionRules.SelectedCode.EXCLUDED);
    }

    public boolean isExcludedForHost() {
        return (path != null) ? path.isExcludedForHost() : false;

    }

    @Override
    public boolean isEnabled() {
        // Excluded paths cannot be toggled even when the base node is enabled.
        return super.isEnabled() && !isIgnore();
    }

    public Path getPath() {
        return path;
    }

    public RemotePath getRemotePath() {
        return path;
    }

    public boolean isSelected() {
        return path != null ? path.isSelected() : false;
    }

    public String getComparePath() {
        return (path != null) ? path.getComparePath() : "";
    }

    public boolean exists() {
        return (path != null) ? path.exists() : false;
    }

    @Override
    public boolean isDirectory() {
        // Counts as a directory only when the path is a directory, is not an alias, and
        // FileUtility.isBundle rejects it, so aliases and bundles are treated as non-directories.
        if (path == null) {
            return false;
        }

        final boolean dir = path.isDirectory();
        if (dir) {
            final boolean alias = path.isAlias();
            if (!alias) {
                final boolean pkg = FileUtility.isBundle(getComparePath());
                if (!pkg) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        // Nodes that hold a path are equal exactly when their paths are equal; otherwise the base
        // class decides.
        if (obj instanceof BackupSelectionTreeNode && path != null) {
            final BackupSelectionTreeNode node = (BackupSelectionTreeNode) obj;
            return path.equals(node.path);
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        // Renders as "+" for selected or "-" for unselected, followed by the compare path.
        final String sel = (isSelected()) ? "+" : "-";
        return sel + path.getComparePath();
    }

}
