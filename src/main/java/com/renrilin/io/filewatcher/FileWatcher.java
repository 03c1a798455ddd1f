package com.renrilin.io.filewatcher;

import com.renrilin.io.IExclusions;
import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * FileWatcher
 *
 * <p> FileWatcher monitors files and directories for changes. </p>
 */
public abstract class FileWatcher {
	private final IFileWatcherDriver driver;
	private IExclusions exclusions;

	/**
	 * When no driver is given, a polling CacheFileWatcherDriver is used.
	 */
	public FileWatcher() {
		this(new CacheFileWatcherDriver());
	}

	public FileWatcher(IFileWatcherDriver driver) {
		this.driver = driver;
		// The driver is bound back to this watcher here, so it can deliver callbacks. A null
		// driver fails at this point.
		this.driver.setFileWatcher(this);
	}

	/**
	 * @return the driver
	 */
	public IFileWatcherDriver getDriver() {
		return driver;
	}

	/**
	 * fileCreated
	 *
	 * @param filename
	 * @param isDirectory
	 */
	public abstract void fileCreated(String filename, Boolean isDirectory);

	/**
	 * fileModified
	 *
	 * @param filename
	 * @param isDirectory
	 */
	public abstract void fileModified(String filename, Boolean isDirectory);

	/**
	 * fileDeleted
	 *
	 * @param filename
	 * @param isDirectory
	 */
	public abstract void fileDeleted(String filename, Boolean isDirectory);

	/**
	 * We've got a grouping of changes
	 */
	public abstract void finished();

	/**
	 * Starts watching a path including its sub directories.
	 *
	 * @throws Exception
	 */
	public void startWatching(File path) throws Exception {
		startWatching(path, true);
	}

	/**
	 * Starts watching a path.
	 *
	 * @param path - file to watch
	 * @throws Exception
	 */
	public void startWatching(File path, boolean watchSubDirs) throws Exception {
		// A single path is wrapped in a list, so every overload ends in the same driver call.
		startWatching(Arrays.asList(path), watchSubDirs);
	}

	/**
	 * startWatching
	 *
	 * @param filesets
	 * @throws Exception
	 */
	public void startWatching(Collection<File> filesets) throws Exception {
		startWatching(filesets, true);
	}

	/**
	 * startWatching
	 *
	 * @param filesets
	 * @throws Exception
	 */
	public void startWatching(Collection<File> filesets, boolean watchSubDirs) throws Exception {
		driver.startWatching(filesets, watchSubDirs);
	}

	public void stopWatching(File path) {
		driver.stopWatchingAll(Arrays.asList(path));
	}

	public void stopWatchingAll(Collection<File> paths) {
		driver.stopWatchingAll(paths);
	}

	/**
	 * Stops the watching of this watcher through its driver.
	 */
	public void stop() {
		driver.stop();
	}

	/**
	 * Wakes up the driver so that it checks for changes right away.
	 */
	public void wakeup() {
		driver.wakeup();
	}

	/**
	 * This returns false when no exclusions are set, so every file is reported.
	 */
	public boolean ignore(File f) {
		if (exclusions != null && exclusions.isExcluded(f)) {
			return true;
		}

		return false;
	}

	/**
	 * Sets the list of files/folders which should be excluded by this watcher.
	 */
	public void setExclusions(IExclusions exclusions) {
		this.exclusions = exclusions;
	}
}
