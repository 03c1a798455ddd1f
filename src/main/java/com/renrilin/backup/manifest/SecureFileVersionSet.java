package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.CryptoException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Holds either the flattened byte arrays or the decoded sorted set, decoding the former only when
 * the set is first needed.
 */
public class SecureFileVersionSet {

	private Object[] flattened;
	private TreeSet<SecureFileVersion> fileVersions;

	public SecureFileVersionSet() {

	}

	public SecureFileVersionSet(Object[] flattened) {
		this.flattened = flattened;
	}

	/**
	 * Convert to FileVersionSet. This operation may be expensive since it requires allocating a list and decrypting each
	 * fileversion, and it's not synchronized either.
	 */
	public FileVersionSet toFileVersionSet(BackupCiphers ciphers) throws CryptoException {

		// Not synchronized, but getFileVersions returns a copy, so this loop never walks the live
		// set.
		FileVersionSet set = new FileVersionSet();
		List<SecureFileVersion> entries = this.getFileVersions();
		for (SecureFileVersion entry : entries) {
			set.add(entry.toFileVersion(ciphers));
		}

		return set;
	}

	public synchronized void add(SecureFileVersion fileVersion) {
		rebuild();
		fileVersions.add(fileVersion);
		flattened = null;
	}

	public synchronized void add(SecureFileVersionSet fileVersionSet) {
		addAll(fileVersionSet.getFileVersions());
	}

	public synchronized void addAll(Collection<SecureFileVersion> fileVersions) {
		rebuild();
		this.fileVersions.addAll(fileVersions);
		flattened = null;
	}

	public synchronized List<SecureFileVersion> getFileVersions() {
		rebuild();
		// A copy, so callers may iterate without holding the lock.
		return new ArrayList<SecureFileVersion>(fileVersions);
	}

	public synchronized int size() {
		rebuild();
		return fileVersions.size();
	}

	/**
	 * The result is cached until the set changes and returned on later calls whatever flag they pass.
	 */
	public synchronized Object[] toBytes(boolean writeEncPathTypeStruct) {
		if (flattened == null) {
			flattened = SecureFileVersion.toBytes(fileVersions, writeEncPathTypeStruct);
		}
		return flattened;
	}

	private synchronized void rebuild() {
		if (fileVersions == null) {
			if (flattened != null) {
				fileVersions = SecureFileVersion.fromBytes(flattened);
			}
			else {
				fileVersions = new TreeSet<SecureFileVersion>();
			}
		}
	}

}
