/*
 * Keeps key/value properties in memory, optionally tied to a file, and fits them to the IDataFile
 * contract. The open, close and lock checks do nothing, so an instance is usable as soon as it is
 * built. The only methods that change the file are delete, which removes it, and clear and store,
 * which rewrite it whole from the entries held in memory. A process-wide read-only switch, once
 * set, makes those three skip their work with a warning and makes canWrite report false.
 */
package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * A data file backed by a properties file. No file locks are taken: open() just returns this instance and store()
 * completely overwrites the file.
 */
public class PropertiesDataFile extends Properties implements IDataFile {
	private static final long serialVersionUID = 1214743968399215786L;
	private static final Logger log = LoggerFactory.getLogger(PropertiesDataFile.class);

	/**
	 * Static, so it is shared by every instance; no method in this class turns it back off once
	 * setReadOnlyMode has set it.
	 */
	private static boolean isReadOnly = false;
	private final File propertiesFile;
	protected final PropertiesUtil utils;

	/**
	 * A static source of properties, not backed by any file.
	 * 
	 * @param props
	 */
	public PropertiesDataFile(Properties props) {
		// Entries are copied into this object; with no backing file, exists, length and getPath
		// report nothing, and store and delete do nothing.
		this.putAll(props);
		propertiesFile = null;
		utils = new PropertiesUtil(this);
	}

	/**
	 * Loads the properties from the given File.
	 * 
	 * @param propertiesFile
	 * @param required
	 */
	public PropertiesDataFile(File propertiesFile, boolean required) {
		this.propertiesFile = propertiesFile;
		// Entries are loaded before the utility is built, so the utility sees the loaded contents
		// from the start.
		PropertiesUtil.load(this.propertiesFile, this, required);
		utils = new PropertiesUtil(this);
	}

	public static void setReadOnlyMode() {
		log.info("PropertiesDataFile.setReadOnlyMode");
		isReadOnly = true;
	}

	private static boolean isReadOnly() {
		return isReadOnly;
	}

	@Override
	public IDataFile open() throws FileNotFoundException, FileLockException, IOException {
		return this;
	}

	public boolean isLocked() {
		return false;
	}

	@Override
	public void close() {}

	@Override
	public final void checkOpen() throws DataFileClosedException {}

	@Override
	public boolean delete() {
		// The read-only check runs before the null-file check, so a fileless instance still logs a
		// warning in read-only mode.
		if (isReadOnly()) {
			log.warn("read-only mode: can't delete " + propertiesFile);
			return false;
		}
		if (propertiesFile == null) {
			return false;
		}
		return propertiesFile.delete();
	}

	@Override
	public synchronized void clear() {
		if (isReadOnly()) {
			log.warn("read-only mode: can't clear " + propertiesFile);
			return;
		}
		// Memory is emptied before the write, so if store fails the entries are already gone and
		// only a warning is logged.
		super.clear();
		try {
			store();
		} catch (IOException e) {
			log.warn("IOException trying to clear properties {}", this, e);
		}
	}

	public boolean isOpen() {
		return true;
	}

	@Override
	public boolean exists() {
		if (propertiesFile == null) {
			return false;
		}
		return propertiesFile.exists();
	}

	@Override
	public long length() {
		if (propertiesFile == null) {
			return 0;
		}
		return propertiesFile.length();
	}

	@Override
	public boolean canWrite() {
		if (propertiesFile == null || isReadOnly()) {
			return false;
		}
		return propertiesFile.canWrite();
	}

	@Override
	public File getPath() {
		if (propertiesFile == null) {
			return null;
		}
		return propertiesFile;
	}

	public void store() throws IOException {
		if (isReadOnly()) {
			log.warn("read-only mode: can't write to " + propertiesFile);
			return;
		}
		if (propertiesFile == null) {
			return;
		}
		OutputStream out = null;
		try {
			// Opening a FileOutputStream replaces any existing contents, so the file ends up
			// holding exactly the current entries.
			out = new FileOutputStream(propertiesFile);
			store(out, null);
		} finally {
			IOUtil.close(out);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append("[ ");
		if (propertiesFile != null) {
			sb.append(propertiesFile);
		}
		sb.append("; {");
		Iterator<Map.Entry<Object, Object>> iter = entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Object, Object> entry = iter.next();
			// The match ignores case and looks for a substring, so a key such as "db.Password" has
			// its value masked.
			String lowercaseKey = entry.getKey().toString().toLowerCase();
			// do not output passwords to user!
			if (lowercaseKey.contains("password") || lowercaseKey.contains("securedatakey")) {
				sb.append(entry.getKey());
				sb.append("=");
				sb.append("*******");
			} else {
				sb.append(entry.getKey());
				sb.append("=");
				sb.append(entry.getValue());
			}
			if (iter.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("} ]");
		return sb.toString();
	}
}
