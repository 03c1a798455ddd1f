/*
 * Keeps FileVersions in a sorted set that is built lazily. An array of serialized byte arrays is
 * decoded only on first use, and every public method calls rebuild before touching the set. All
 * methods synchronize on the instance, so the decode happens once and concurrent callers share the
 * result.
 */
package com.renrilin.backup.manifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class FileVersionSet {

    private Object[] flattened;
    private TreeSet<FileVersion> fileVersions;

    public FileVersionSet() {
    }

    /**
     * The array is stored as given and not parsed until a method first needs the set.
     */
    public FileVersionSet(Object[] flattened) {
        this.flattened = flattened;
    }

    public synchronized void add(FileVersion fileVersion) {
        rebuild();
        fileVersions.add(fileVersion);
    }

    public synchronized void add(FileVersionSet fileVersionSet) {
        addAll(fileVersionSet.getFileVersions());
    }

    public synchronized void addAll(Collection<FileVersion> fileVersions) {
        rebuild();
        this.fileVersions.addAll(fileVersions);
    }

    public synchronized List<FileVersion> getFileVersions() {
        rebuild();
        // Returns a copy in sort order, so changes to the list do not reach the set.
        return new ArrayList<FileVersion>(fileVersions);
    }

    public synchronized int size() {
        rebuild();
        return fileVersions.size();
    }

    /**
     * Decodes at most once, since fileVersions stays non-null after the first call; with no
     * flattened data the set starts empty.
     */
    private synchronized void rebuild() {
        if (fileVersions == null) {
            if (flattened != null) {
                fileVersions = FileVersion.fromBytes(flattened);
            } else {
                fileVersions = new TreeSet<FileVersion>();
            }
        }
    }

}
