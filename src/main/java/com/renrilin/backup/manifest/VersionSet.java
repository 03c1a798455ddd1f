/*
 * Holds a set of versions either as flattened 41-byte records or as a TreeSet sorted and
 * de-duplicated by Version.compareTo. It decodes lazily on the first add or read. Any change drops
 * the flattened form, so toBytes encodes the set again.
 */
package com.renrilin.backup.manifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * 
 * Version set compaction stuff...
 * 
 */
public class VersionSet {

    private Object[] flattened;
    private TreeSet<Version> versions;

    public VersionSet() {
    }

    public VersionSet(Object[] flattened) {
        this.flattened = flattened;
    }

    public synchronized void add(Version version) {
        rebuild();
        versions.add(version);
        // The cached byte form is now stale and is rebuilt on the next toBytes call.
        flattened = null;
    }

    public synchronized void addAll(Collection<Version> versions) {
        rebuild();
        this.versions.addAll(versions);
        flattened = null;
    }

    public synchronized List<Version> getVersions() {
        rebuild();
        return new ArrayList<Version>(this.versions);
    }

    public synchronized Version getLastVersion() {
        rebuild();
        return versions.isEmpty() ? null : versions.last();
    }

    public synchronized Object[] toBytes() {
        if (flattened == null) {
            // If the set was never decoded or filled, versions is null and this yields an empty
            // array.
            flattened = Version.toBytes(versions);
        }
        return flattened;
    }

    private synchronized void rebuild() {
        // Decodes at most once; after this the TreeSet is the authoritative copy.
        if (versions == null) {
            versions = new TreeSet<Version>();

            if (flattened != null) {
                Version.fromBytesToTarget(flattened, versions);
            }
        }
    }

}
