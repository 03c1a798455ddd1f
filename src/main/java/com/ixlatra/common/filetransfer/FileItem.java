/*
 * Serializable description of one file or directory: its path, a directory flag, the modification
 * time, the length and an optional MD5 checksum. All fields are set once, in the constructor.
 */
package com.ixlatra.common.filetransfer;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;

import java.io.Serializable;

public class FileItem implements Serializable {
    private static final long serialVersionUID = -8187901976545183803L;

    private final String path;
    private final boolean directory;
    private final long lastModified;
    private final long length;
    private final MD5Value checksum;

    /**
     * Leaves the checksum null, so callers of getChecksum must handle null.
     */
    public FileItem(String path, boolean directory, long lastModified, long length) {
        this(path, directory, lastModified, length, null);
    }

    public FileItem(String path, boolean directory, long lastModified, long length, MD5Value checksum) {
        // The path is stored as FileUtility.fixSeparators returns it, so getPath may not give back
        // the exact string that was passed in.
        this.path = FileUtility.fixSeparators(path);
        this.directory = directory;
        this.lastModified = lastModified;
        this.length = length;
        this.checksum = checksum;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLength() {
        return length;
    }

    public MD5Value getChecksum() {
        return checksum;
    }

    @Override
    public String toString() {
        return "FileItem [path=" + path + ", directory=" + directory + ", lastModified=" + lastModified + ", length="
                + length + ", checksum=" + checksum + "]";
    }
}
