/*
 * Tracks hardlinks during a restore: maps each inode to the first output file recorded for it and
 * keeps a set of files marked as linked, with updates under the instance lock.
 */
package com.renrilin.backup.handler;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.File;
import java.util.HashSet;

public class RestoreHardlinkCache {

	// inode -> restore output file
	private final TLongObjectHashMap<File> items = new TLongObjectHashMap<File>();
	private final HashSet<File> linked = new HashSet<File>();

	public RestoreHardlinkCache() {
	}

	/**
	 * Example: addInode(42, a) stores a and returns null; addInode(42, b) returns a and leaves the
	 * map unchanged.
	 */
	public synchronized File addInode(long inode, File file) {
		File existing = items.get(inode);
		if (existing == null) {
			items.put(inode, file);
		}
		return existing;
	}

	public synchronized void addLinked(File file) {
		linked.add(file);
	}

	public synchronized boolean isLinked(File file) {
		return linked.contains(file);
	}

	public synchronized void clear() {
		items.clear();
		linked.clear();
	}

	/**
	 * Counts inodes only; the linked set is not included.
	 */
	public int size() {
		return items.size();
	}

}
