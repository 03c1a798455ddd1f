/*
 * Restore-tree node that holds a backed-up file version, a single version of a file, or neither
 * when it is a special node such as search, empty or loading. The three constructors decide which
 * it is, and isChildren, isEnabled, getSize, the sort keys and isDeleted all branch on whether
 * fileVersion or version is set. Search nodes start in the searching state until doneSearching is
 * called. A node with no parent whose loaded children list is empty gets an EMPTY placeholder
 * child.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.FileTreeNode;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;

import java.util.List;

public class RestoreTreeNode extends FileTreeNode<RestoreTreeNode> {

    private FileVersion fileVersion;
    private Version version;

    private boolean searching = false;

    /**
     * True only for directories that are not bundles; set once in the file-version constructor and
     * returned by isDirectory.
     */
    private boolean directory = false;

    public RestoreTreeNode(final RestoreTreeNode parent, final SpecialNode nodeType) {
        super(parent, nodeType);
        if (SpecialNode.SEARCH.equals(nodeType)) {
            this.searching = true;
        }
    }

    public RestoreTreeNode(final RestoreTreeNode parent, final FileVersion fileVersion) {
        super(parent);
        this.fileVersion = fileVersion;
        this.searching = false;
        boolean dir = this.fileVersion.isDirectory();
        if (dir) {
            // Bundles stay marked as non-directories, so they are shown and sorted as files.
            boolean pkg = FileUtility.isBundle(this.fileVersion.getBackupFile().getSourcePath());
            if (!pkg) {
                directory = true;
            }
        }
    }

    public RestoreTreeNode(final RestoreTreeNode parent, final Version version) {
        super(parent);
        this.version = version;
        this.searching = false;
    }

    @Override
    public void addChildren(final List<RestoreTreeNode> children, final Integer totalSize) {
        // Only a node with no parent gets the EMPTY placeholder, and the caller's list must accept
        // additions.
        if (!LangUtils.hasElements(children) && (getParent() == null)) {
            children.add(new RestoreTreeNode(this, SpecialNode.EMPTY));
        }

        super.addChildren(children, totalSize);
    }

    @Override
    public String getName() {
        return getSortName();
    }

    @Override
    public boolean isChildren() {
        // Order matters: a loading node never has children, and a search node shows as expandable
        // only once searching is done, before loaded-and-empty is checked.
        if (getParent() == null) {
            // Root folders
            return true;
        } else if (isLoadingNode()) {
            return false;
        } else if (isSearchNode()) {
            return !isSearching();
        } else if (isChildrenLoaded() && getChildren().isEmpty()) {
            // Folders that contain only files or nothing at all
            return false;
        } else if (getVersion() != null) {
            // Version nodes
            return false;
        } else if (getFileVersion() == null && getVersion() == null) {
            // Nodes with neither a file nor a version have no children
            return false;
        }

        return true;
    }

    @Override
    public boolean isEnabled() {
        // File nodes are always enabled; version nodes only if that version isn't deleted; special
        // nodes never.
        return ((getFileVersion() != null) || ((getVersion() != null) && !getVersion().isDeleted()));
    }

    public boolean isSearching() {
        return this.searching;
    }

    public void doneSearching() {
        this.searching = false;
    }

    public Version getVersion() {
        return this.version;
    }

    public void setVersion(final Version version) {
        this.version = version;
    }

    public FileVersion getFileVersion() {
        return this.fileVersion;
    }

    public void setRestoreFile(final FileVersion fileVersion) {
        this.fileVersion = fileVersion;
    }

    @Override
    public long getSize() {
        if (this.fileVersion != null) {
            // Directories report size 0; a file node uses the source length of its file version's
            // version.
            if (this.fileVersion.isDirectory()) {
                return 0;
            }

            return this.fileVersion.getVersion().getSourceLength();
        } else if (this.version != null) {
            return this.version.getSourceLength();
        }

        return 0;
    }

    @Override
    public boolean isDirectory() {
        return this.directory;
    }

    /**
     * The full source path, which getName also returns, so name comparisons use whole paths;
     * version and special nodes give an empty string.
     */
    public String getSortName() {
        if (this.fileVersion != null) {
            return this.fileVersion.getBackupFile().getSourcePath();
        }

        return "";
    }

    @Deprecated
    public long getSortSize() {
        if (this.fileVersion != null) {
            if (this.fileVersion.isDirectory()) {
                return 0;
            }

            return this.fileVersion.getVersion().getSourceLength();
        } else if (this.version != null) {
            return this.version.getSourceLength();
        }

        return 0;
    }

    public long getSortTimestamp() {
        if (this.fileVersion != null) {
            return this.fileVersion.getTimestamp();
        } else if (this.version != null) {
            return this.version.getTimestamp();
        }

        return 0;
    }

    public boolean isDeleted() {
        return (getVersion() != null && getVersion().isDeleted())
            || (getFileVersion() != null && getFileVersion().isDeleted());

    }
}
