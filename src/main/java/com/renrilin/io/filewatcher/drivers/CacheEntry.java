package com.renrilin.io.filewatcher.drivers;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A watched file or folder in the CacheFileWatcherDriver's cache: its last seen modified time and,
 * for a folder, the children already known.
 */
class CacheEntry implements Serializable {
    private static final long serialVersionUID = -6215848011634306453L;

    final File parentFolder;
    final File file;
    final boolean watchSubDirs;
    final boolean isDirectory;
    final Set<File> fileList = new HashSet<File>();
    long modified;

    /**
     * With recordLastModified the file's current time is taken as already seen; otherwise the
     * first check reports the file as changed.
     */
    CacheEntry(File parentFolder, File file, boolean watchSubDirs, boolean recordLastModified) {
        this.parentFolder = parentFolder;
        this.file = file;
        this.watchSubDirs = watchSubDirs;
        this.isDirectory = file.isDirectory();
        this.modified = recordLastModified ? file.lastModified() : 0;
    }

    @Override
    public String toString() {
        return "CacheEntry[file=" + file + ", directory=" + isDirectory + ", modified=" + modified + "]";
    }
}
