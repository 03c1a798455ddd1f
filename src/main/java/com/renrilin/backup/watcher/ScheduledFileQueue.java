/*
 * Collects file change events for one set of watched paths, merges them per file, and hands due
 * actions to that path set once their delay has passed. addAction filters by selection and merges
 * with any existing action for the file. A file under an already queued ancestor directory is
 * folded into that ancestor's child totals instead. CheckWorker waits on the actions map, removes
 * actions due within 30 seconds and passes them to handleScheduledFileActions. QueueChangeWorker
 * reports queue stats at most once every 2 seconds. The actions map is both the lock and the
 * wait/notify monitor shared by the callers and CheckWorker.
 */
package com.renrilin.backup.watcher;

import com.renrilin.io.path.Path;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScheduledFileQueue {
	private static final Logger log = LoggerFactory.getLogger(ScheduledFileQueue.class);

	private final ScheduledFileQueueManager mgr;
	private final IScheduledFilePaths filePaths;
	private final CheckWorker checkWorker;
	private final QueueChangeWorker queueChangeWorker;

	/**
	 * One action per file key; every read or write is done while holding this map's lock.
	 */
	private final Map<File, ScheduledFileAction> actions = new HashMap<File, ScheduledFileAction>();

	/**
	 * Five minutes until the constructor replaces it with the path set's own delay, subject to the
	 * minimum.
	 */
	private long scheduledDelay = 5 * 60 * 1000;
	/**
	 * When CheckWorker plans its next pass; addAction compares new due times against it to decide
	 * whether to wake the worker early.
	 */
	private long nextScheduledTime;
	private boolean notifyNow;
	/**
	 * Set by flushScheduledFiles and cleared by CheckWorker after its next pass; while set, the
	 * worker skips its initial 5 second collecting wait.
	 */
	private boolean flushing;
	/**
	 * True only while handleScheduledFileActions is running on the check worker thread.
	 */
	private boolean fileCheckInProgress;

	ScheduledFileQueue(ScheduledFileQueueManager mgr,IScheduledFilePaths paths) {
		this.mgr = mgr;
		this.filePaths = paths;
		this.checkWorker = new CheckWorker("SFQ-CW-" + paths.getId());
		this.queueChangeWorker = new QueueChangeWorker("SFQ-QW-" + paths.getId());
		setScheduledDelay(paths.getScheduledDelay());
	}

	Collection<Path> getPathsToWatch() {
		return filePaths.getPathsToWatch();
	}

	boolean isSelected(Path path) {
		return filePaths.isSelected(path);
	}

	boolean isRunning() {
		return checkWorker.isRunning();
	}

	void setScheduledDelay(long scheduledDelay) {
		// Example: a requested 10000 ms outside the dev environment is raised to 60000 ms.
		long minimumDelay = (SystemProperties.isDevEnv()) ? 1000 : 60 * 1000;

		log.info(msg("set scheduledDelay=" + scheduledDelay + ", minimumDelay=" + minimumDelay));

		long oldDelay = this.scheduledDelay;
		this.scheduledDelay = scheduledDelay;
		if (this.scheduledDelay < minimumDelay) this.scheduledDelay = minimumDelay;

		// Only a change in the effective delay resets the next pass time and shifts the due times
		// of queued actions.
		if (oldDelay != this.scheduledDelay) {
			nextScheduledTime = System.currentTimeMillis() + this.scheduledDelay;
			adjustScheduledTimes(oldDelay, this.scheduledDelay);
		}
	}

	void start() {
		log.info(msg("Start schedule"));
		synchronized (actions) {
			if (!checkWorker.isRunning()) checkWorker.start();
			if (!queueChangeWorker.isRunning()) queueChangeWorker.start();
			// Set under the lock so addAction's wakeup comparison starts from a full delay after
			// start.
			nextScheduledTime = System.currentTimeMillis() + scheduledDelay;
		}
	}

	void stop() {
		log.info(msg("Stop schedule"));
		synchronized (actions) {
			checkWorker.stop();
			queueChangeWorker.stop();
		}
	}

	void clearPendingActions() {
		synchronized (actions) {
			actions.clear();
		}
		// Stats are reported outside the lock, after the clear, so listeners see the emptied
		// queue.
		queueChangeWorker.queueChange();
	}

	/**
	 * directory may be null when the caller does not know the path's type; isPathSelected then
	 * decides.
	 */
	void addAction(String filepath,Boolean directory,int action) {
		long scheduledTime = System.currentTimeMillis() + scheduledDelay;
		addAction(filepath, directory, action, scheduledTime);
	}

	/**
	 * A retry is always queued as a modification, due after the given delay rather than the
	 * scheduled delay.
	 */
	void addRetry(File file,long delay) {
		long scheduledTime = System.currentTimeMillis() + delay;
		addAction(file.getAbsolutePath(), file.isDirectory(), ScheduledFileAction.ACTION_MODIFIED, scheduledTime);
	}

	private void addAction(String filepath,Boolean directory,int actionCode,long actionScheduledTime) {
		try {
			if (isPathSelected(filepath, directory)) {
				File file = new File(filepath);
				ScheduledFileAction action = new ScheduledFileAction(file, actionCode, actionScheduledTime);

				synchronized (actions) {

					boolean queueChanged = false;
					// Starting from the planned pass time means no wakeup happens unless this
					// event turns out to be due earlier.
					long scheduledTime = nextScheduledTime;

					ScheduledFileAction existingAction = actions.get(file);

					if (existingAction != null) {
						int ea = existingAction.getAction();
						int na = action.getAction();

						if (ea == ScheduledFileAction.ACTION_CREATED) {
							// created -> modified: no change
							// created -> deleted: remove action

							if (na == ScheduledFileAction.ACTION_DELETED) {
								// A file created and then deleted before being handled is dropped
								// entirely, so nothing is reported for it.
								if (actions.remove(file) == null) {
									log.warn(msgShort("Problem removing action=" + action));
								} else {
									queueChanged = true;
								}
							}

						} else if (ea == ScheduledFileAction.ACTION_MODIFIED) {
							// modified -> created: no change
							// modified -> deleted: reset action

							if (na == ScheduledFileAction.ACTION_DELETED) {
								existingAction.setAction(na);
							}

						} else if (ea == ScheduledFileAction.ACTION_DELETED) {
							// deleted -> created: reset action
							// deleted -> modified: reset action

							existingAction.setAction(na);

						}

						// set file size
						if (existingAction.setFileSize(file)) queueChanged = true;
						// A merged event keeps the existing action's due time, so repeated events
						// for a file never push its handling further out.
						scheduledTime = existingAction.getScheduledTime();

					} else {
						ScheduledFileAction parentAction = null;

						// Deletions are always queued on their own; any other event under a queued
						// ancestor only updates that ancestor's child count and size.
						if ((action.getAction() != ScheduledFileAction.ACTION_DELETED) && ((parentAction = getParent(file)) != null)) {
							if (log.isTraceEnabled()) log.trace(msgShort("Parent exists...skipping - action=" + action));

							if (parentAction != null) {
								parentAction.trackChild(file);
								queueChanged = true;
							}
						} else {
							actions.put(file, action);
							queueChanged = true;
							scheduledTime = action.getScheduledTime();
						}
					}

					if (queueChanged) queueChangeWorker.queueChange();

					// wake up the check worker if a file has an earlier sync time
					if ((!mgr.isDelayCheck()) && (scheduledTime < nextScheduledTime)) {
						if (log.isTraceEnabled()) log.trace(msgShort("WAKEUP CHECK WORKER"));
						checkWorker.wakeup();
					}
				}
			}
			else {
				if (log.isTraceEnabled()) log.trace(msgShort("File not in selected path set - filepath=" + filepath));
			}

		} catch (Exception e) {
			// Failures are logged and swallowed, so one bad path does not break the caller
			// delivering file events.
			log.warn(msg("Exception adding a file change action! - filepath=" + filepath + ", actionCode=" + actionCode + ", e=" + e),e);
		}
	}

	private boolean isPathSelected(String filepath,Boolean directory) {
		if (directory != null) {
			return filePaths.isSelected(new Path(filepath, directory));
		}
		else {
			// When the type is unknown, both the directory form and the file form of the path are
			// tested.
			boolean dirSelected = filePaths.isSelected(new Path(filepath, true));
			boolean fileSelected = filePaths.isSelected(new Path(filepath, false));

			// they both were selected or unselected, return true or false
			if (dirSelected == fileSelected) return dirSelected;

			File f = new File(filepath);
			boolean dir = f.isDirectory();
			// The two forms disagree, so the disk decides; for example, a path selected only as a
			// directory that is a regular file on disk is not selected.
			return (dirSelected && dir) || (fileSelected && !dir);
		}
	}

	/**
	 * Counts each action plus its tracked children, with the bytes of a non-directory file read
	 * from disk now rather than its stored size. The next scheduled time is the earliest due time,
	 * or 0 when the queue is empty.
	 */
	ScheduledFileStats getStats() {
		ScheduledFileStats stats;
		synchronized (actions) {
			stats = new ScheduledFileStats();
			Object[] actionArray = actions.values().toArray();

			for (Object element : actionArray) {
				ScheduledFileAction action = (ScheduledFileAction) element;
				stats.updateNextScheduleTime(action.getScheduledTime());
				stats.numFiles++;
				stats.numFiles += action.getNumChildren();

				File file = action.getFile();

				if (!file.isDirectory()) stats.numBytes += file.length();
				stats.numBytes += action.getSizeOfChildren();
			}
		}

		return stats;
	}

	void updateStats() {
		// Wakes the reporter without setting its pending flag, so the reporting pass runs with no
		// 2 second debounce wait.
		queueChangeWorker.wakeup();
	}

	/**
	 * Walks up the ancestors and returns the nearest one that has a queued action, or null. A
	 * top-level watched directory is itself checked, but nothing above it is. Example: for
	 * /a/b/c.txt with /a/b not queued and /a queued, the /a action is returned. Callers hold the
	 * actions lock.
	 */
	private ScheduledFileAction getParent(File file) {
		ScheduledFileAction parentAction = null;

		// get parent file
		File parent = file.getParentFile();
		if (parent != null) {
			if (actions.containsKey(parent)) {
				parentAction = actions.get(parent);
			} else {
				// if parent is a top level dir, don't check any parent dirs
				boolean topLevel = filePaths.isTopLevel(parent);
				// otherwise recurse on parent for parent parent
				if (!topLevel) parentAction = getParent(parent);
			}
		}

		return parentAction;
	}

	/**
	 * Shifts each due time by the change in delay, but never to earlier than now plus the new
	 * delay. Example: if the delay drops from 5 to 1 minute, an action due in 4 minutes would
	 * become due now and is held back to 1 minute from now.
	 */
	private void adjustScheduledTimes(long oldDelay,long newDelay) {
		synchronized (actions) {
			if (actions.size() > 0) {
				long delayedTime = System.currentTimeMillis() + newDelay;
				long diff = newDelay - oldDelay;

				for (ScheduledFileAction action : actions.values()) {
					// push scheduled time out but not less than the new
					// scheduled delay
					action
							.setScheduledTime(Math.max(action.getScheduledTime() + diff,
									delayedTime));
				}
				queueChangeWorker.queueChange();
			}
		}

		checkWorker.wakeup();
	}

	/**
	 * Tell the queue to schedule all items immediately and give them some time to be processed <br>
	 *
	 * <b>Warning: This method may block the caller for as long as the specified wait time.</b><br>
	 * <br>
	 *
	 * @param waitTime - maximum time in ms to wait for check worker to process items
	 */
	void flushScheduledFiles(long waitTime) {
		synchronized (actions) {
			if (checkWorker.isRunning()) {
				// Backdating by a minute makes every queued action fall inside CheckWorker's due
				// window on its next pass.
				long past = System.currentTimeMillis() - 60 * 1000;
				for (ScheduledFileAction action : actions.values()) {
					action.setScheduledTime(past);
				}
				flushing = true;
			}

			// wake up the check worker to check for files
			checkWorker.wakeup();
		}

		// wait for the checkWorker to flush the file queue if waitTime is supplied
		if (waitTime > 0) {
			long start = System.currentTimeMillis();

			// Polls every 100 ms until the worker clears flushing, stops, or the wait time runs
			// out; with a non-positive waitTime it returns at once.
			while (this.checkWorker.isRunning() && this.isFlushing()
					&& (System.currentTimeMillis() - start) < waitTime) {
				ThreadUtils.delay(100);
			}
		}
	}

	private boolean isFlushing() {
		synchronized (actions) {
			return flushing;
		}
	}

	boolean isFileCheckInProgress() {
		return fileCheckInProgress;
	}

	void wakeupCheckWorker() {
		// Wakes CheckWorker only when the manager is delaying checks and notifyNow is set.
		if (mgr.isDelayCheck() && notifyNow) {
			checkWorker.wakeup();
		}
	}

	/**
	 * Runs one check pass per doWork call: it collects the actions that are due, hands them off,
	 * and then sleeps until the next due time or an explicit wakeup.
	 */
	private class CheckWorker extends AWorker {
		private boolean wakeup;

		public CheckWorker(String threadName) {
			super(threadName);
		}

		@Override
		public void start() {
			log.trace(msg("CheckWorker.start() called."));
			super.start(true);
		}

		@Override
		public void stop() {
			log.trace(msg("CheckWorker.stop() called."));
			super.stop();
		}

		@Override
		public void finish() throws Exception {
			log.trace(msg("CheckWorker.finish() called."));
			super.finish();
		}

		@Override
		protected void doWork() throws Exception {
			long nextWaitTime = scheduledDelay;

			final long now;

			if (log.isTraceEnabled()) log.trace(msgShort("Check worker checking for todos"));

			try {
				// wait a bit to ensure actions are collected (or if manually scheduled)
				synchronized (actions) {
					// The short wait lets a burst of related events pile up so they are handed off
					// together.
					if (!flushing) actions.wait(5000);
				}

				if (!isRunning()) {
					flushing = false;
					return;
				}

				final ArrayList<ScheduledFileAction> todos = new ArrayList<ScheduledFileAction>();

				now = System.currentTimeMillis();

				// get all actions to handle
				synchronized (actions) {
					// With nothing due later, the next pass defaults to one full delay from now.
					nextScheduledTime = now + scheduledDelay;

					if (actions.size() > 0) {
						Iterator<ScheduledFileAction> iter = actions.values().iterator();
						while (iter.hasNext()) {
							ScheduledFileAction action = iter.next();
							long scheduledTime = action.getScheduledTime();

							// Actions due within 30 seconds are taken now to batch near-due work.
							// Example: with a 5 minute delay, an action due in 20 seconds is
							// taken, while one due in 90 seconds stays and shortens the wait to 90
							// seconds.
							if (scheduledTime <= (now + 30000)) {
								todos.add(action);
								iter.remove();
							} else {
								long waitTime = scheduledTime - now;

								if (waitTime < nextWaitTime) {
									nextWaitTime = waitTime;
									nextScheduledTime = scheduledTime;
								}
							}
						}
					}
				}

				if (log.isTraceEnabled()) log.trace(msgShort("nextScheduledTime=" + new Date(nextScheduledTime)));

				// handle actions
				if (todos.size() > 0) {
					if (log.isTraceEnabled()) log.trace(msgShort("Check worker found some todos - num=" + todos.size()));

					try {
						fileCheckInProgress = true;
						// The queued actions have already been removed from the map, so events
						// arriving during this call start new actions.
						filePaths.handleScheduledFileActions(todos);
					} finally {
						fileCheckInProgress = false;
					}

					// mark queue change
					queueChangeWorker.queueChange();
				}

				notifyNow = false;

			} catch (Throwable e) {
				handleException(e);
			}

			if (flushing) {
				// update queue change data since stats changed
				queueChangeWorker.queueChange();
			}

			// wait until next scheduledTime
			synchronized (actions) {
				// reset flushing
				flushing = false;

				// A wakeup that arrived while the worker was busy leaves this flag set, so the
				// next pass starts at once and the notify is not lost.
				if (!wakeup) {
					// Object.wait(0) waits with no timeout, so a non-positive wait is raised to 1
					// ms.
					if (nextWaitTime <= 0) nextWaitTime = 1;
					if (log.isDebugEnabled()) log.debug(msgShort("Check worker waiting - nextWaitTime(ms)=" + nextWaitTime));
					actions.wait(nextWaitTime);
				}

				wakeup = false;
			}
		}

		@Override
		public void wakeup() {
			// The flag is set under the same lock as the notify, so doWork sees it if it was not
			// waiting at that moment.
			synchronized (actions) {
				actions.notifyAll();
				wakeup = true;
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			log.warn(msg("Exception in FileChangeManager.CheckWorker! " + e), e);
			return true;
		}
	}

	/**
	 * Debounces queue stats reports: a change waits up to 2 seconds before it is reported, and
	 * reports are at least 2 seconds apart.
	 */
	private class QueueChangeWorker extends AWorker {
		private static final long CHANGE_DELAY = 2 * 1000;

		private boolean queueChange;
		private long lastQueueChangeTime;

		public QueueChangeWorker(String threadName) {
			super(threadName);
		}

		@Override
		public void start() {
			log.trace(msgShort("QueueChangeWorker.start() called."));
			super.start(true);
		}

		@Override
		public void stop() {
			log.trace(msgShort("QueueChangeWorker.stop() called."));
			super.stop();
		}

		@Override
		public void finish() throws Exception {
			log.trace(msgShort("QueueChangeWorker.finish() called."));
			super.finish();
		}

		private void queueChange() {
			queueChange = true;

			wakeup();
		}

		@Override
		protected void doWork() throws Exception {
			// With nothing pending, wait(0) blocks until the next notify; with a change pending,
			// it waits at most CHANGE_DELAY.
			long timeout = queueChange ? CHANGE_DELAY : 0;

			synchronized (this) {
				this.wait(timeout);
				queueChange = false;
			}

			if (isRunning()) {
				long now = System.currentTimeMillis();
				// Example: after a report at t=0, a change at t=0.5 s is too soon and stays
				// pending, so the next pass waits up to 2 seconds and then reports.
				if ((now - lastQueueChangeTime) >= CHANGE_DELAY) {
					lastQueueChangeTime = now;

					ScheduledFileStats stats = ScheduledFileQueue.this.getStats();

					filePaths.handleScheduledFileQueueChange(stats);
				} else {
					// Too soon to report; keep the change pending so it is reported after the delay.
					queueChange = true;
				}
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			log.warn(msg("Exception in FileChangeManager.QueueChangeWorker! " + e), e);
			return true;
		}
	}

	private String msgShort(String msg) {
		return "SFQ:" + filePaths.getId() + ": " + msg;
	}

	/**
	 * Unlike msgShort, this appends toString, which computes stats under the actions lock, so it
	 * costs more than the short form.
	 */
	private String msg(String msg) {
		return "SFQ:" + filePaths.getId() + ": " + msg + "; " + this;
	}


	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("ScheduledFileQueue[").append(filePaths.getId());
		b.append(", scheduledDelay = ").append(scheduledDelay);
		b.append(", nextScheduledTime = ").append(new Date(nextScheduledTime));
		b.append(", flushing = ").append(flushing);
		b.append(", stats = ").append(getStats());
		b.append(", #actions = ").append(actions.size());
		if (log.isTraceEnabled()) {
			b.append(", checkWorker = ").append(checkWorker);
			b.append(", queueChangeWorker = ").append(queueChangeWorker);
		}
		b.append("]");
		return b.toString();
	}

	public static class ScheduledFileStats {

		private int numFiles;
		private long numBytes;

		private long nextScheduledTime;

		public int getNumFiles() {
			return numFiles;
		}

		public long getNumBytes() {
			return numBytes;
		}

		public long getNextScheduledTime() {
			return nextScheduledTime;
		}

		public void updateNextScheduleTime(long next) {
			// A stored value of 0 or less means no time has been set yet, so the first value
			// passed in is always taken.
			if ((nextScheduledTime <= 0) || (next < nextScheduledTime)) nextScheduledTime = next;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("ScheduledFileStats[");
			sb.append("numFiles = ").append(numFiles);
			sb.append(", numBytes = ").append(numBytes);
			sb.append(", nextScheduledTime = ").append(new Date(nextScheduledTime));
			sb.append("]");
			return sb.toString();
		}
	}
}
