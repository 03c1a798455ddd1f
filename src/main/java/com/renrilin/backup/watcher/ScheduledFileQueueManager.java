package com.renrilin.backup.watcher;

import com.renrilin.event.IEvent;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * This class manages a set of {@link ScheduledFileQueue}s. Once started, this class monitors all the file paths in all
 * its managed {@link ScheduledFileQueue}s using a {@link FileChangePublisher}. When the {@link FileChangePublisher}
 * reports file changes, these changes are added to scheduling file queues that will be scheduled and published
 * according to their own requirements. This class can also watch manual watch paths using a separate publisher.
 * This class is thread-safe provided that add/remove of queues, are done through this class.
 */
public class ScheduledFileQueueManager {

	private static final Logger log =				LoggerFactory.getLogger(ScheduledFileQueueManager.class);

	/*
	 * Minimum interval between manual file change checks.
	 */
	private static final long MINUMUM_MANUAL_CHECK_INTERVAL =	5000L;

	/*
	 * Receives file change events from the publishers and passes them on to the queues.
	 */
	private final Listener watcherListener;
	private FileChangePublisher fileChangePublisher;
	//Publisher used to watch the files when manually checking.
	private FileChangePublisher manualFileChangePublisher;
	//Interval at which the manual file change check will happen.
	private long manualFileChangeCheckInterval =	30000L;

	/*
	 * Set when the file watcher is initialized; queried by the queues through isDelayCheck().
	 */
	private boolean delayCheck;
	/*
	 * Paths that we are currently watching on the file system.
	 */
	private final HashSet<File> watchPaths =	new HashSet<File>();
	/*
	 * The queues in this collection are iterated to get the total vizualization of the file queue's managed set of paths.
	 */
	private LinkedHashMap<Long, ScheduledFileQueue> queues =	new LinkedHashMap<Long, ScheduledFileQueue>();
	/*
	 * The running flag controls if the manager will allow new queues to start immediately when they are added and also
	 * if the manager will update watch paths and add manual watch paths.
	 */
	private boolean running;

	private final ScheduleFileQueueSystemCheck check;
	
	public ScheduledFileQueueManager() {
		watcherListener = new Listener(new FileEventListener());
		check = new ScheduleFileQueueSystemCheck();
	}
	
	public void setUp(){
		SystemWatcher.addSystemCheck(check);
	}
	
	public void tearDown() {
		// Stop comes first so watches are released while the publisher and queues still exist. The
		// system check is then removed so it cannot restart queues after they are cleared.
		stop();
		SystemWatcher.removeSystemCheck(check);
		synchronized (queues) {
			queues.clear();
		}
		if (fileChangePublisher!=null) {
			fileChangePublisher.removeListener(watcherListener);
			fileChangePublisher = null;
		}
	}
	
	/**
	 * 
	 * @param interval - Interval (in millisecs) to check for file changes when manual check is running.
	 */
	public void setManualFileChangeCheckInterval(long interval) {
		// Values below 5000 ms are raised to the minimum rather than rejected. For example, 1000
		// becomes 5000, and 0 or a negative value is treated the same way.
		if (interval >= MINUMUM_MANUAL_CHECK_INTERVAL) {
			log.info(msg("Setting manualFileChangeCheckInterval=" + interval));
			manualFileChangeCheckInterval =interval;
		} else {
			log.info(msg("Manual check interval too small (" + interval + "), using minimum=" + MINUMUM_MANUAL_CHECK_INTERVAL));
			manualFileChangeCheckInterval =MINUMUM_MANUAL_CHECK_INTERVAL;
		}
	}
	
	public void initFileWatcher(IFileWatcherDriver driver, boolean delayCheck) {
		this.delayCheck =delayCheck;
		fileChangePublisher =						new FileChangePublisher(driver);
		fileChangePublisher.addListener(watcherListener, IEvent.class);
	}

	public boolean isFileWatcherInitialized() {
		return fileChangePublisher!=null;
	}
	
	boolean isDelayCheck() {
		return delayCheck;
	}

	/**
	 * Callers iterate this snapshot outside the lock, so queues added or removed during a loop do
	 * not affect it.
	 */
	private ArrayList<ScheduledFileQueue> getQueues() {
		synchronized (queues) {
			return new ArrayList<ScheduledFileQueue>(queues.values());
		}
	}
	
	public void addQueue(IScheduledFilePaths filePaths) {
		ScheduledFileQueue queue = new ScheduledFileQueue(this, filePaths);
		synchronized (queues) {
			// Queues are keyed by id, so adding a second set of paths with the same id replaces
			// the earlier queue without stopping it.
			queues.put(filePaths.getId(), queue);
		}
		// A queue added while the manager is stopped is not started here; start() starts it later.
		// The running check is not under the lock, so it can race with start() or stop().
		if (running) {
			queue.start();
		}
	}
	
	private ScheduledFileQueue getQueue(IScheduledFilePaths filePaths) {
		synchronized (queues) {
			return queues.get(filePaths.getId());
		}
	}
	
	public void removeQueue(IScheduledFilePaths filePaths) {
		ScheduledFileQueue queue;
		synchronized (queues) {
			queue = queues.remove(filePaths.getId());
		}
		if (queue!=null) {
			queue.stop();
		}
	}
	
	public boolean isFileCheckInProgress() {
		for (ScheduledFileQueue q: getQueues()) {
			if (q.isFileCheckInProgress()) {
				return true;
			}
		}
		return false;
	}

	private void confirmQueuesRunning() {
		if (running) {
			for (ScheduledFileQueue q: getQueues()) {
				if (!q.isRunning()) {
					log.warn(msg("Queue was not running, starting. " + q));
					q.start();
				}
			}
		}
	}
	
	public int getNumQueues() {
		// Read without the lock, unlike the other accesses to queues.
		return queues.size();
	}
	
	/**
	 * Number of queues that are running and able to serve file events.
	 */
	public int getNumRunningQueues() {
		int n =0;
		for (ScheduledFileQueue q: getQueues()) {
			if (q.isRunning()) {
				n++;
			}
		}
		return n;
	}

	public void start() {
		log.info(msg("Start"));
		running =true;
		for (ScheduledFileQueue q: getQueues()) {
			q.start();
		}
		// Queues are started before the watch paths are gathered, because a queue that is not
		// started may return no paths and be flushed instead.
		updateWatchPaths();
	}
	
	public void stop() {
		// Watching is torn down before the queues stop, so no new events are delivered to queues
		// that are shutting down.
		stopManualWatching();
		stopWatchingAll();
		for (ScheduledFileQueue q: getQueues()) {
			q.stop();
		}
		if (fileChangePublisher!=null) {
			fileChangePublisher.stop();
		}
		running =false;
	}

	public boolean isRunning(){
		return running;
	}

	/**
	 * Collects the paths to watch from all queues and registers them with the publisher.
	 */
	public void updateWatchPaths() {
		if (running) {
			// Collect the new paths before tearing down the old watches, so a queue that reports
			// no paths is flushed while the previous watch set is still in place.
			Collection<Path> pathsToWatch = getPathsToWatchOrFlush();
			// Stopping all watches also clears every queue's pending actions, so events queued
			// before this call are dropped and only the new watch set is reported afterwards.
			stopWatchingAll();
			if (fileChangePublisher!=null) {
				Collection<File> files =				new HashSet<File>();
				for (Path backupPath : pathsToWatch) {
					// Only paths flagged for watching are registered; other selected paths stay in
					// the queues but get no change events.
					if (backupPath.isWatch()) {
						File file =				new File(backupPath.getSafePath());
						files.add(file);
					}
				}
				try {
					// A failure here is logged and swallowed, so the manager stays running with no
					// watches; watchPaths still holds the paths because startWatching records them
					// before calling the publisher.
					startWatching(files);
				} catch (Exception e) {
					String msg =					msg("Exception watching backup paths! " + files + ", " + e);
					log.warn(msg, new DebugException(msg, e));
				}
				log.debug(msg("Watching started."));
			} else {
				log.info(msg("No file change publisher when updating watch paths."));
			}
		} else {
			log.info(msg("Not running when updating watch paths."));
		}
	}
	
	/**
	 * The returned paths may be unsafe. Ex. <code>\\.\C:\</code>.
	 */
	private Collection<Path> getPathsToWatchOrFlush() {
		PathSet paths =									new PathSet();
		ArrayList<ScheduledFileQueue> copy =	getQueues();
		for (ScheduledFileQueue q : copy) {
			Collection<Path> p =					q.getPathsToWatch();
			// A null result means the queue has no paths to watch right now; its scheduled files
			// are flushed with a 2000 ms wait so they are not left behind when watching is
			// rebuilt.
			if (p!=null) {
				paths.addPaths(p);
			} else {
				//flush in case the queue has been stopped or not started with paths.  wait 2s
				q.flushScheduledFiles(2000);
			}
		}
		Collection<Path> topLevelPaths = paths.getTopLevelPaths();
		//Windows supports watching the root path, only watch that for files that are selected (for the drive)
		if (!SystemProperties.isOs(Os.Windows)) {
			return topLevelPaths;
		} else {
			return getWindowsPathsToWatch(copy, topLevelPaths);
		}
	}
	
	/*
	 * On Windows we want to watch the root drive i.e. \\.\C:\
	 * But only if there are selected items below the drive.  If all selected items on a drive are removed, 
	 * then we need to remove the drive from our watch list.
	 */
	private Collection<Path> getWindowsPathsToWatch(ArrayList<ScheduledFileQueue> queues, Collection<Path> topLevelPaths) {
		assert(SystemProperties.isOs(Os.Windows));
		Collection<Volume> rootFiles = RootPaths.getFixedRootFiles();
		PathSet p =				new PathSet();
		for (Volume file : rootFiles) {
			p.addPath(file.getRootDir());
		}
		Collection<Path> pathsToWatch = p.getTopLevelPaths();
		//remove any drives that have no selected children files
		Iterator<Path> iterator = pathsToWatch.iterator();
		while (iterator.hasNext()) {
			Path path = iterator.next();
			// A drive stays in the list if any queue selects the drive itself or if it contains at
			// least one top-level selected path. Otherwise it is dropped, so a drive whose
			// selections were all removed stops being watched.
			if (!isSelected(queues, path)) {
				if (hasSelectedFiles(path, topLevelPaths)) {
					//keep path
				} else {
					iterator.remove();
				}
			}
		}
		return pathsToWatch;
	}
	
	private static boolean isSelected(ArrayList<ScheduledFileQueue> queues, Path path) {
		for (ScheduledFileQueue queue : queues) {
			if (queue.isSelected(path)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean hasSelectedFiles(Path drive, Collection<Path> topLevel) {
		for (Path top : topLevel) {
			if (drive.contains(top)) {
				return true;
			}			
		}
		return false;
	}

	private void startWatching(Collection<File> paths) throws Exception {
		synchronized (watchPaths) {
			//Remember which paths we are watching
			watchPaths.addAll(paths);
		}
		log.info(msgShort("Watching " + paths));
		fileChangePublisher.startWatching(paths);
	}
	
	/**
	 * Stops watching all current paths and clears the pending actions of all queues.
	 */
	private void stopWatchingAll() {
		Collection<File> copy;
		synchronized (watchPaths) {
			//Copy the watch paths for stopping
			copy =				new ArrayList<File>(watchPaths);
			watchPaths.clear();
		}
		if (fileChangePublisher!=null) {
			log.info(msgShort("Stop watching all paths " + copy));
			fileChangePublisher.stopWatchingAll(copy);
		}
		for (ScheduledFileQueue q: getQueues()) {
			q.clearPendingActions();
		}	
	}
	
	public Collection<File> getWatchPaths() {
		synchronized (watchPaths) {
			return new ArrayList<File>(watchPaths);
		}
	}
	
	/**
	 * Adds the given path to the set of file change paths.
	 */
	public void startManualWatching(File path) throws Exception {
		if (running) {
			// The manual publisher is created lazily and reused for later paths. The check
			// interval is read only at creation, so changing it later has no effect until stop()
			// discards this publisher.
			if (manualFileChangePublisher==null) {
				CacheFileWatcherDriver cacheDriver =			new CacheFileWatcherDriver();
				cacheDriver.setCheckInterval(manualFileChangeCheckInterval);
				cacheDriver.setCheckIntervalAfterChange(manualFileChangeCheckInterval);
				cacheDriver.setRecordLastModified(true);
				manualFileChangePublisher =						new FileChangePublisher(cacheDriver);
				// The same listener serves both publishers, so manual changes reach the queues
				// exactly as driver-reported ones do.
				manualFileChangePublisher.addListener(watcherListener, IEvent.class);
			}
			manualFileChangePublisher.startWatching(path, false);
		} else {
			log.info(msg("Not running when adding a manual watch path=" + path));
		}
	}
	
	private void stopManualWatching() {
		if (manualFileChangePublisher!=null) {
			manualFileChangePublisher.stop();
			manualFileChangePublisher.removeListener(watcherListener);
			manualFileChangePublisher = null;
		}
	}
	
	/**
	 * Waits at most, scheduledDelay for files added to a scheduledfilequeue to be send to the file queue store.
	 * @param filePaths
	 * @param scheduledDelay
	 */
	public void setScheduledDelay(IScheduledFilePaths filePaths, long scheduledDelay) {
		ScheduledFileQueue queue =								getQueue(filePaths);
		if (queue!=null) {
			queue.setScheduledDelay(scheduledDelay);
		}
	}
	
	/**
	 * 
	 * @param waitTime
	 *          in milliseconds
	 */
	public void flushScheduledFiles(long waitTime) {
		for (ScheduledFileQueue queue : getQueues()) {
			queue.flushScheduledFiles(waitTime);
		}
	}
	
	public void flushScheduledFiles(IScheduledFilePaths filePaths, long waitTime) {
		ScheduledFileQueue queue = getQueue(filePaths);
		if (queue!=null) {
			queue.flushScheduledFiles(waitTime);
		}
	}
	
	/**
	 * Adds a file retry.
	 */
	public void addRetry(IScheduledFilePaths filePaths, File file, long delay) {
		ScheduledFileQueue queue = getQueue(filePaths);
		if (queue!=null) {
			queue.addRetry(file, delay);
		}
	}
	
	/**
	 * 
	 * @return
	 * 			Statistics about a scheduled file queue.  May be null if file queue no longer used by job.
	 */
	public ScheduledFileQueue.ScheduledFileStats getStats(IScheduledFilePaths filePaths) {
		ScheduledFileQueue queue = getQueue(filePaths);
		// Returns null when no queue exists for this id, for example after removeQueue.
		return queue!=null? queue.getStats() : null;
	}
	
	/**
	 * Collects information about each file queue's files and space.
	 *
	 */
	public void updateStats() {
		for (ScheduledFileQueue q : getQueues()) {
			q.updateStats();
		}
	}
	
	private String msgShort(String msg) {
		return "SFQM: " + msg;
	}
	
	private String msg(String msg) {
		return "SFQM: " + msg + "; " + this;
	}

	@Override
	public String toString()  {
		StringBuilder b =new StringBuilder();
		b.append("ScheduledFileQueueManager[");
		b.append(", watchPaths = ").append(watchPaths);
		b.append(", delayCheck = ").append(delayCheck);
		b.append(", queues = ").append(getQueues());
		b.append("]");
		return b.toString();
	}
	
	public final class FileEventListener {
		
		public void handleFileCreatedEvent(FileCreatedEvent event) {
			for (ScheduledFileQueue q : getQueues()) {
				// Every event goes to every queue; each queue decides whether the path concerns
				// it. The last argument is 0 for created, 1 for modified and 2 for deleted.
				q.addAction(event.getFilepath(), event.getDirectory(), 0);
			}
		}
		
		public void handleFileModifiedEvent(FileModifiedEvent event) {
			for (ScheduledFileQueue q : getQueues()) {
				q.addAction(event.getFilepath(), event.getDirectory(), 1);
			}
		}
		
		public void handleFileDeletedEvent(FileDeletedEvent event) {
			for (ScheduledFileQueue q : getQueues()) {
				q.addAction(event.getFilepath(), event.getDirectory(), 2);
			}	
		}
		
		public void handleFinishedEvent(FinishedEvent event) {
			for (ScheduledFileQueue q : getQueues()) {
				// A finished event only wakes each queue's check worker and adds no actions.
				q.wakeupCheckWorker();
			}
		}

		/**
		 * Default handler for other events; logs a warning.
		 * @param event
		 */
		public void handleEvent(IEvent event) {
			log.warn(msg("Default handleEvent - event=" + event));
		}
		
	}

	private class ScheduleFileQueueSystemCheck implements ISystemCheck {
		@Override
		public long getDelay() {
			// Queues are checked every 60000 ms and any that are not running while the manager
			// runs are restarted.
			return 60000;
		}
		@Override
		public boolean performCheck() {
			// This does nothing while the manager is stopped, so stopped queues are not revived.
			confirmQueuesRunning();
			return true;
		}
	}
}
