package com.renrilin.backup.watcher;

import com.renrilin.io.path.Path;

import java.io.File;
import java.util.Collection;

/**
 * Supplies the queue with its selection rules, delay and callbacks; a queue is named and logged by
 * getId().
 */
public interface IScheduledFilePaths {

	public Long getId();

	/** Returns a list of paths to watch for changes. */
	public Collection<Path> getPathsToWatch();

	/** Returns true if selected. */
	public boolean isSelected(File file);

	/** Returns true if selected. */
	public boolean isSelected(Path path);

	/** Returns true if the specified file is one of the top level directories that are being watched. */
	public boolean isTopLevel(File file);

	/** The scheduled delay gap from the last modification time to do actions. */
	public long getScheduledDelay();

	/**
	 * Receives a batch of actions already removed from the queue, called from the check worker
	 * thread.
	 */
	public void handleScheduledFileActions(Collection<ScheduledFileAction> actions);

	/**
	 * Called from the queue change worker at most about once every two seconds.
	 */
	public void handleScheduledFileQueueChange(ScheduledFileQueue.ScheduledFileStats stats);
}
