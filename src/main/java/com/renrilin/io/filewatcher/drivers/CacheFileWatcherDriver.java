package com.renrilin.io.filewatcher.drivers;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * CacheFileWatcherDriver
 *
 * <p> Watches a set of files by polling their last modified times, which are kept in a cache. </p>
 */
public class CacheFileWatcherDriver implements IFileWatcherDriver, Runnable {

	private static final Logger log = LoggerFactory.getLogger(CacheFileWatcherDriver.class);

	/**
	 * Default wait (in ms) between checks while changes are being noticed
	 */
	private static final long CHECK_INTERVAL_AFTER_CHANGE = 2000;

	/**
	 * Default wait (in ms) between checks when no changes were noticed
	 */
	private static final long CHECK_INTERVAL = 2000;

	/**
	 * Number of checks without changes before the watcher is told that a group of changes is finished
	 */
	private static final int MIN_CHANGE_COUNTS_BEFORE_FINISH = 1;

	/**
	 * How long (in ms) to wait between checks while changes are being noticed.
	 */
	private long checkIntervalAfterChange;

	/**
	 * How long (in ms) to wait between checks when no changes were noticed.
	 */
	private long checkInterval;

	/**
	 * Controls whether to capture/monitor the lastModified date
	 */
	private boolean recordLastModified;

	/**
	 * Store the FileList for all the datasources.
	 * <p> This is the cache file list which will keep track of all the files info in memory. </p>
	 */
	private HashMap<File, CacheEntry> fileCache;

	/**
	 * Reference to the class which owns this driver.
	 */
	private FileWatcher fileWatcher;

	/**
	 * watcherThread
	 */
	private final transient Thread watcherThread;

	/**
	 * Set once the driver has been stopped.
	 */
	private boolean stop = false;

	/**
	 * Constructor
	 */
	public CacheFileWatcherDriver() {
		this.checkInterval = CHECK_INTERVAL;
		this.checkIntervalAfterChange = CHECK_INTERVAL_AFTER_CHANGE;

		fileCache = new HashMap<File, CacheEntry>();
		watcherThread = new Thread(this);
		// Daemon status means a running watcher thread does not keep the JVM alive.
		watcherThread.setDaemon(true);
		watcherThread.setName("FileWatcher");
		watcherThread.setPriority(Thread.MIN_PRIORITY);
	}

	public void setThreadName(String s) {
		watcherThread.setName("FileWatcher-" + s);
	}

	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}

	public void setCheckIntervalAfterChange(long interval) {
		this.checkIntervalAfterChange = interval;
	}

	public void setRecordLastModified(boolean recordLastModified) {
		this.recordLastModified = recordLastModified;
	}

	/**
	 * The cache that is passed in replaces the current one, and the object is shared rather than
	 * copied.
	 */
	public void setFileCache(HashMap<File, CacheEntry> fileCache) {
		this.fileCache = fileCache;
	}

	public HashMap<File, CacheEntry> getFileCache() {
		return fileCache;
	}

	/**
	 * Sets the parent FileWatcher class for this driver.
	 */
	public void setFileWatcher(FileWatcher fileWatcher) {
		this.fileWatcher = fileWatcher;
	}

	/**
	 * Adds each of the given paths to the watch list.
	 *
	 * @throws Exception
	 */
	public synchronized void startWatching(Collection<File> filesets, boolean watchSubDirs) throws Exception {
		for (File fileset : filesets) {
			startWatching(fileset, watchSubDirs);
		}
	}

	/**
	 * @param path
	 * @param watchSubDirs
	 */
	private synchronized void startWatching(File path, boolean watchSubDirs) {
		// Missing paths are skipped and logged only, so they are never watched, even if they are
		// created later.
		if (path.exists()) {
			if (!fileCache.containsKey(path)) {
				CacheEntry entry = new CacheEntry(null, path, watchSubDirs, recordLastModified);
				fileCache.put(path, entry);
			}
			// The thread is started on the first existing path, and only while it is not alive.
			if (watcherThread.isAlive() == false) {
				watcherThread.start();
			}
		} else {
			// no need to do anything, the file doesn't exist
			log.debug("Path does not exist - path={}", path);
		}
	}

	public void stopWatchingAll(Collection<File> paths) {
		for (File path : paths) {
			stopWatching(path);
		}
	}

	private synchronized void stopWatching(File path) {
		CacheEntry entry = fileCache.remove(path);
		if (entry != null && entry.isDirectory && entry.watchSubDirs) {
			// separate the deleted entries as a list beforehand
			HashSet<File> fileList = new HashSet<File>(entry.fileList);
			for (File file : fileList) {
				stopWatching(file);
			}
		}
	}

	/**
	 * Stop watching for changes for all the file source
	 */
	public synchronized void stop() {
		log.warn("stop() called for FileWatcher thread {}. {}", this, Thread.currentThread().getStackTrace());
		stop = true;

		// finished() is sent while this monitor is held. The notify then ends the current wait, so
		// run sees stop without waiting for the full interval.
		fileWatcher.finished();
		this.notify();
	}

	/**
	 * Forces the filewatcher to wakeup early.
	 */
	public synchronized void wakeup() {
		// This only shortens a wait that is already in progress. If run is in check(), the notify
		// has no effect.
		this.notify();
	}

	/**
	 * Determine if an underlying thread is running or not
	 *
	 * @return - true if the thread is running
	 */
	public synchronized boolean isAlive() {
		return (this.watcherThread != null && this.watcherThread.isAlive());
	}

	/**
	 * Compares the last modified time of every cached entry against the recorded one, working on a snapshot of the
	 * cache.
	 *
	 * @return true if any change was noticed
	 */
	private boolean check() {
		CacheEntry[] cache;
		boolean fileChanged = false;
		synchronized (this) {
			// The entries are copied while holding the lock, so the slow disk checks below run
			// without blocking start, stop or wakeup.
			cache = fileCache.values().toArray(new CacheEntry[fileCache.size()]);
		}
		for (int i = 0; i < cache.length; i++) {
			CacheEntry entry = cache[i];
			long lastModified = entry.file.lastModified();
			// Any difference in lastModified counts as a change, including 0 for a file that is
			// gone. The new value is stored first, so each change is reported once.
			if (lastModified != entry.modified) {
				entry.modified = lastModified;
				if (processChange(entry)) {
					fileChanged = true;
				}
			}
		}
		return fileChanged;
	}

	private boolean processChange(CacheEntry entry) {
		boolean fileChanged = false;
		if (entry.file.exists()) {
			log.trace("Change noticed={}", entry);
			if (entry.isDirectory) {
				if (entry.watchSubDirs) {
					File[] files = entry.file.listFiles();
					// The children that are already known
					HashSet<File> fileList = new HashSet<File>(entry.fileList);
					// listFiles can return null, for example on an I/O error. In that case no
					// children are added.
					for (int i = 0; files != null && i < files.length; i++) {
						File file = files[i];
						if (!fileList.contains(file)) {
							if (!fileWatcher.ignore(file)) {
								CacheEntry ce = new CacheEntry(entry.file, file, entry.watchSubDirs, recordLastModified);
								// The child's current time is recorded at once, so the next check
								// does not report a file it has just reported as created.
								ce.modified = file.lastModified();
								synchronized (this) {
									entry.fileList.add(file);
									fileCache.put(file, ce);
								}
								log.trace("File added: {}", file);
								fileWatcher.fileCreated(file.getAbsolutePath(), file.isDirectory());
								if (ce.isDirectory) {
									// A new subfolder is scanned right away, so its contents are
									// reported as created in the same pass.
									processChange(ce);
								}
								fileChanged = true;
							}
						}
					}
				}
			} else {
				// file has been modified
				if (!fileWatcher.ignore(entry.file)) {
					fileWatcher.fileModified(entry.file.getAbsolutePath(), entry.file.isDirectory());
					fileChanged = true;
				}
			}
		} else {
			// Deleted.
			log.trace("File removed: {}", entry.file);
			synchronized (this) {
				fileCache.remove(entry.file);
				if (entry.parentFolder != null) {
					CacheEntry ce = fileCache.get(entry.parentFolder);
					if (ce != null) {
						ce.fileList.remove(entry.file);
					}
				}
			}
			fileWatcher.fileDeleted(entry.file.getAbsolutePath(), entry.isDirectory);
			fileChanged = true;

		}
		if (fileChanged == true) {
			log.trace("Cache size={}", fileCache.size());
		}
		return fileChanged;
	}

	/**
	 * Polls for changes until stopped. After changes were noticed, the watcher is told that the group of changes is
	 * finished once enough checks in a row found nothing new.
	 */
	public void run() {
		log.info("Watcher thread {} started", this.watcherThread.getName());
		// This starts as true, so finished() is sent once after the first quiet check, even when
		// nothing has changed.
		boolean hasChanged = true;
		long noChangeCount = 0;
		try {
			while (!stop) {
				boolean fileChanged = check();
				if (fileChanged) {
					hasChanged = true;
					noChangeCount = 0;
				} else {
					noChangeCount++;
				}

				// Notify once per group of changes, after enough checks without new changes.
				if (hasChanged && noChangeCount >= MIN_CHANGE_COUNTS_BEFORE_FINISH) {
					fileWatcher.finished();
					hasChanged = false;
				}

				synchronized (this) {
					// While changes are being noticed, use the interval for changes
					long time = hasChanged ? this.checkIntervalAfterChange : this.checkInterval;
					// wait releases the monitor, so stop() and wakeup() can get it and notify this
					// thread early.
					wait(time);
				}
			}
		} catch (Throwable t) {
			log.error("Watcher thread {} died unexpectedly", this.watcherThread.getName(), t);
		} finally {
			log.info("Watcher thread {} stopped running", this.watcherThread.getName());
		}
	}
}
