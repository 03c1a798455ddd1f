/*
 * Caches a filesystem entry's state as a Path. The File constructor reads whether the entry is a
 * symlink, its length and its modification time once, at construction. The String constructor
 * touches no file, so alias is false and size and modTime stay null. Flags such as exists, hidden
 * and the three exclusion flags are never read from disk; they hold whatever the caller last set.
 * The selection code and the base class's selected flag are kept in step by setSelected and
 * setSelectionCode.
 */
package com.renrilin.os.file;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

/**
 * Subclass of Path used to cache remote filesystem values.
 */
public class RemotePath extends Path {

    private static final long serialVersionUID = 1349633091292915450L;

    /**
     * Starts false in both constructors and changes only through setExists, even when the File
     * constructor was given an existing file.
     */
    private boolean exists = false;
    private final boolean alias;
    private final Os os;
    private boolean hidden;
    private PathSelectionRules.SelectedCode selectionCode;
    private boolean excludedForHost;
    private boolean excludedForUser = false;
    private boolean excludedForSystem = false;
    private Long size;
    private Long modTime;

    public RemotePath(File file) {
        super(file);

        // On Windows FileStat.isSymlink returns false without asking the filesystem, so alias is
        // always false there.
        this.alias = FileStat.isSymlink(file);
        this.os = SystemProperties.getOs();
        // Directories get a null size rather than zero, so a caller can tell "no size" apart from
        // an empty file.
        this.size = isDirectory() ? null : file.length();
        this.modTime = file.lastModified();
    }

    /**
     * Creates a path whose directory flag is given explicitly instead of being
     * inferred from the path itself.
     */
    public RemotePath(String path, boolean isDir) {
        // No file is read here, so getSize and getModTime return null for paths built this way.
        super(path, isDir);

        this.alias = false;
        this.os = SystemProperties.getOs();
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isAlias() {
        return alias;
    }

    public Os getOs() {
        return os;
    }

    public boolean exists() {
        return exists;
    }

    public boolean isVolume() {
        // A path with no parent counts as a volume whether or not it is a directory; any other
        // path must be a directory and then passes its compare path to
        // FileUtility.isSafePathAVolume.
        if (getParentPath() == null) {
            return true;
        }
        if (!isDirectory()) {
            return false;
        }
        return FileUtility.isSafePathAVolume(getComparePath());
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Path setSelected(boolean selected) {
        // Passing true always stores SELECTED. Passing false downgrades only SELECTED to
        // NOT_SELECTED; any other code, or null, is kept, so a more specific code set by
        // setSelectionCode survives a deselect.
        if (selected) {
            selectionCode = PathSelectionRules.SelectedCode.SELECTED;
        } else if (selectionCode != null && selectionCode.equals(PathSelectionRules.SelectedCode.SELECTED)) {
            selectionCode = PathSelectionRules.SelectedCode.NOT_SELECTED;
        }
        return super.setSelected(selected);
    }

    public void setSelectionCode(PathSelectionRules.SelectedCode selectionCode) {
        this.selectionCode = selectionCode;
        // The argument must not be null, because equals is called on it. The following setSelected
        // call keeps the stored code: with true it writes SELECTED again, and with false the code
        // is not SELECTED, so nothing is overwritten; only the base class flag changes.
        boolean selected = this.selectionCode.equals(PathSelectionRules.SelectedCode.SELECTED);
        setSelected(selected);
    }

    public PathSelectionRules.SelectedCode getSelectionCode() {
        return selectionCode;
    }

    public boolean isSelectionCode(PathSelectionRules.SelectedCode excludedHidden) {
        // Returns false while no code has been set, rather than failing on null.
        return selectionCode != null && selectionCode.equals(excludedHidden);
    }

    public void setExcludedForUser(boolean excludedForUser) {
        this.excludedForUser = excludedForUser;
    }

    public boolean isExcludedForUser() {
        return excludedForUser;
    }

    public void setExcludedForSystem(boolean excludedForSystem) {
        this.excludedForSystem = excludedForSystem;
    }

    public boolean isExcludedForSystem() {
        return excludedForSystem;
    }

    public boolean isExcludedForHost() {
        return excludedForHost;
    }

    public void setExcludedForHost(boolean hostSystemExcludes) {
        this.excludedForHost = hostSystemExcludes;
    }

    public Long getSize() {
        return size;
    }

    public Long getModTime() {
        return modTime;
    }

    public String toString() {
        return super.toString() + ",exists=" + exists + ",alias=" + alias + ",os=" + os + ",hidden=" + hidden + ",selectionCode=" + selectionCode + ",excludedForHost=" + excludedForHost + ",excludedForUser=" + excludedForUser + ",excludedForSystem=" + excludedForSystem;
    }
}
