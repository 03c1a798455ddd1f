package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Collection;

public interface IFileWatcherDriver {

	/**
	 * The watcher calls this from its constructor, before any watching starts.
	 */
	public void setFileWatcher(FileWatcher fileWatcher);

	/**
	 * Adds files to the watch list
	 */
	public void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception;

	/**
	 * Removes files from the watch list.
	 */
	public void stopWatchingAll(Collection<File> paths);

	/**
	 * Completely remove the watcher and all underlying resources.
	 */
	public void stop();

	/**
	 * Ask the watcher to wakeup immediately and perform it's checks.
	 */
	public void wakeup();
}
