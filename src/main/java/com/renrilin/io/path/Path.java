package com.renrilin.io.path;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.Serializable;

/**
 * Files and directories are compared using a forward slash as the separator character. This will make it easier to
 * access the contents of files that came from different platforms.
 * 
 * The class MUST be tested against all major platforms to ensure compatibility.
 */
public class Path implements Serializable, Comparable<Path> {

    

    private static final long serialVersionUID = -6684947321471190618L;

    // NOTE: all 'type' stuff is deprecated
    @Deprecated
    private static final String TYPE_WATCH = "w";

    @Deprecated
    private static final String TYPE_NOWATCH = "n";

    /**
     * Holds the compare path: forward slashes, with a trailing "/" for directories.
     */
    private final String path;

    private final Boolean directory;

    /**
     * New paths start selected and watched.
     */
    private String type = TYPE_WATCH;

    private boolean selected = true;

    private boolean undetermined;

    public Path(File file) {
        this(file.getPath(), FileUtility.isDirectory(file));
    }

    public Path(String safePath, boolean directory) {
        this.path = getComparePath(FileUtility.fixSeparators(safePath), directory);

        // The directory flag is read back from the trailing slash, not taken from the argument. A
        // file path that already ends in "/" therefore counts as a directory.
        this.directory = path.endsWith("/");
    }

    public static String getComparePath(String path, boolean directory) {
        // append /
        // path's that end in / and are files are considered equal
        // to directories with the value
        // ex 'foo/bar/butts.txt' = 'foo/bar/butts.txt/' unknown at compare time if directory
        if (directory && !path.endsWith("/")) {
            // For example, ("foo/bar", true) gives "foo/bar/". Files are returned unchanged.
            path += "/";
        }

        return path;
    }

    public String getComparePath() {
        return this.path;
    }

    public String getSafePath() {
        return getSafePath(this.path);
    }

    /**
     * compares the strings to deduce if the underlying path is a directory. !important! :: notice: This is NOT the
     * safePath.
     */
    public boolean isDirectory() {
        return (this.directory != null) ? this.directory : (this.path.endsWith("/"));
    }

    /**
     * get name from comparePath. !important! :: input is comparePath, NOT the safePath.
     */
    public String getName() {
        return Path.getName(this.path);
    }

    /**
     * returns the comparePath that is the parent or null if it is windows root (ex: C:/) or length is 1 (ex: /)
     */
    public static String getParentPath(String path) {
        String parent = null;
        int len = path.length();
        // Paths of length 0 or 1, such as "/", have no parent and give null.
        if (len > 1) {
            String safePath = getSafePath(path);
            int lastSlash = safePath.lastIndexOf('/');
            if (lastSlash > -1 && !FileUtility.isWindowsRoot(safePath)) {
                // The parent keeps its trailing slash, so it is in directory compare form. For
                // example, "/foo/bar/" gives "/foo/". A path with no slash, or a Windows root,
                // gives null.
                parent = safePath.substring(0, lastSlash + 1);
            }
        }
        return parent;
    }

    public static String getSafeParentPath(String path) {
        // A null parent stays null, because getSafePath accepts null.
        return getSafePath(getParentPath(path));
    }

    /**
     * get name from comparePath. result is the same for comparePath or safePath.
     */
    public static String getName(String path) {
        if (FileUtility.isWindowsRoot(path)) {
            // Windows roots are returned whole, slash included.
            return path;
        }

        String safePath = getSafePath(path);

        int lastSlash = safePath.lastIndexOf('/');
        if (lastSlash > -1) {
            return safePath.substring(lastSlash + 1);
        }

        return safePath;
    }

    /**
     * removes trailing slash if the path is not root.
     */
    public static String getSafePath(String comparePath) {
        if (comparePath == null) {
            return null;
        }

        String path = comparePath;
        int len = comparePath.length();
        // "/" and Windows roots keep their slash. Longer paths lose at most one trailing "/".
        if (len > 1 && !FileUtility.isWindowsRoot(comparePath)) {
            if (comparePath.endsWith("/")) {
                path = comparePath.substring(0, len - 1);
            }
            return FileUtility.fixSeparators(path);
        } else {
            return FileUtility.fixSeparators(comparePath);
        }
    }

    /**
     * appends the path to the name and ensures proper calls
     */
    public static String join(String parentPath, String name) {
        if (!LangUtils.hasValue(parentPath)) {
            return name;
        }

        // Joins through File, then Path and getSafePath turn the result into forward slashes with
        // no trailing slash.
        return new Path(new File(parentPath, name)).getSafePath();
    }

    /** compare path to parent */
    public String getParentPath() {
        return Path.getParentPath(this.path);
    }

    /**
     * Calculates the path identifier from the safe path.
     */
    @Deprecated
    public FileId getFileId() {
        String safePath = getSafePath();
        return FileId.getFileId(safePath);
    }

    public String getType() {
        return this.type;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public Path setSelected(boolean value) {
        this.selected = value;
        if (!this.selected) {
            // Deselecting also turns watch off. Selecting again does not turn it back on.
            setWatch(false);
        }
        return this;
    }

    public boolean isWatch() {
        return TYPE_WATCH.equals(this.type);
    }

    public Path setWatch(boolean value) {
        this.type = value ? TYPE_WATCH : TYPE_NOWATCH;
        return this;
    }

    public boolean isUndetermined() {
        return this.undetermined;
    }

    public Path setUndetermined(boolean value) {
        this.undetermined = value;
        return this;
    }

    public boolean contains(Path child) {
        return this.contains(child.path);
    }

    /**
     * Each "Container" should have (/?) trailing slash so we can use startsWith matching when necessary for containers
     * and complete matching when necessary. the exception is for those items where file and dir overlap at the same
     * path: /tmp/file.txt and /tmp/file.txt/metadata.txt
     */
    boolean contains(String childPath) {

        // paths must be less or equal to be related
        if (this.path.length() <= childPath.length()) {

            // child is on a volume but the path is not
            if ((childPath.startsWith("/Volumes/") && !this.path.startsWith("/Volumes/"))) {
                // A child under /Volumes is never contained by a path outside /Volumes.
                return false;
            }

            // mac & win are compared case insensitive
            String thisPath;
            String child;

            // Matching is case-sensitive only when the OS is neither Mac nor Windows.
            if (!SystemProperties.isOs(Os.Macintosh) && !SystemProperties.isOs(Os.Windows)) {
                thisPath = this.path;
                child = childPath;
            } else {
                thisPath = this.path.toLowerCase();
                child = childPath.toLowerCase();
            }

            boolean startsWith = child.startsWith(thisPath);
            // child starts with path
            if (startsWith) {
                // child is the path
                if (this.directory || thisPath.length() == child.length()) {
                    // A directory compare path ends in "/", so a prefix match is enough. A file
                    // must match exactly.
                    return true;
                }

                // resource fork of an OS X file
                if (child.indexOf("/..namedfork/rsrc") == thisPath.length()) {
                    // The fork suffix must begin right after the file path, as in
                    // "/a/f.txt/..namedfork/rsrc".
                    return true;
                }
                // ~streams NTFS, metadata file name contains :, so should be found here
                if (child.charAt(thisPath.length()) == 
                        ':') {
                    // child entry is a stream (resource) of the path
                    return true;
                }

                // children are considered selected because they _may_ be included
                if (this.undetermined) {
                    // note the leading slash is necessary to avoid /foo/bar/butts = /foo/bar/butts2
                    startsWith = child.startsWith(thisPath + "/");
                    // For an undetermined file, descendants count as contained. The slash is
                    // appended because file compare paths have none.
                    if (startsWith) {
                        return true;
                    }
                }
            }
        }
        // Reached for unrelated paths and for children shorter than this path.
        return false;
    }

    /**
     * This implementation depends on the path, not the fileid.
     */
    @Override
    public int compareTo(Path other) {

        // compare the paths ignoring case
        int compare = this.path.compareToIgnoreCase(other.path);

        // break the tie
        if (compare == 0) {
            // Paths equal ignoring case sort selected before deselected, so "+/a" and "-/a" are
            // not equal.
            compare = (this.selected == other.selected) ? 0 : (this.selected) ? -1 : 1;
        }

        return compare;
    }

    @Override
    public boolean equals(Object other) {
        // Equality follows compareTo: the path ignoring case, plus the selected flag. Type and
        // undetermined are ignored.
        return (other != null && other instanceof Path) ? (this.compareTo((Path)other) == 0) : false;
    }

    @Override
    public int hashCode() {
        // Folds case the same way as compareToIgnoreCase, so paths equal ignoring case hash alike.
        int hash = 0;
        for (int i = 0; i < this.path.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(this.path.charAt(i)));
        }
        return hash;
    }

    public String getChecksumString() {
        // Covers selection, path, type and the undetermined flag, so a change to any of them
        // changes the checksum. The format is the same as toString.
        return (this.selected ? "+" : "-") + this.path + ";" + this.type + (this.undetermined ? ", und" : "");
    }

    @Override
    public String toString() {
        return (this.selected ? "+" : "-") + this.path + ";" + this.type + (this.undetermined ? ", und" : "");
    }
}
