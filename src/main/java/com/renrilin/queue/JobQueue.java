/*
 * Keeps an ordered list of jobs guarded by one ReentrantLock, hands the first ready job to worker
 * threads, and lets callers wait until no job is ready. A job is ready when it is not done,
 * canceled or paused. getNextJob also skips running jobs, waits on notEmpty until one appears,
 * starts it, saves and publishes a JobStartedEvent. Workers report back through finish, which
 * stops the job, signals empty once nothing is ready, saves and sends a JobStoppedEvent. With a
 * filename, save serializes the job list after each change and load restores it; without one both
 * return at once.
 */
package com.renrilin.queue;

import com.renrilin.event.Event;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.IPublisher;
import com.renrilin.event.QueuePublisher;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class JobQueue<Job extends IJob> implements IPublisher, Serializable {
	private static final long serialVersionUID = -5318919336928737589L;
	private static final Logger log = LoggerFactory.getLogger(JobQueue.class);

	/**
	 * The only non-transient state, and so the only part written by save and Java serialization.
	 */
	private final List<Job> jobs = new ArrayList<Job>();
	private final transient QueuePublisher publisher = new QueuePublisher("JobQueuePub-");
	private final transient ReentrantLock lock = new ReentrantLock();
	private final transient Condition empty = lock.newCondition();
	private final transient Condition notEmpty = lock.newCondition();
	private final transient String filename;
	/**
	 * Set by callers through increment/decrementWorkerCount and used only to offset
	 * getJobPositionInQueue.
	 */
	private transient int numWorkers = 0;

	public JobQueue() {
		this.filename = null;
	}

	public JobQueue(String filename) {
		this.filename = filename;
	}

	public void close() {
		publisher.close();
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * The lock is reentrant, so add, addTop, resume, cancel and remove can call this while already
	 * holding it.
	 */
	public boolean isJobReady() {
		lock.lock();
		try {
			for (Job job : jobs) {
				if (!job.isDone() && !job.isCanceled() && !job.isPaused()) {
					return true;
				}
			}
			return false;
		} finally {
			lock.unlock();
		}
	}

	public int size() {
		lock.lock();
		try {
			return jobs.size();
		} finally {
			lock.unlock();
		}
	}

	public void addTop(Job job) {
		lock.lock();
		try {
			// Index 0 is where getNextJob starts scanning, so a ready job added here is handed out
			// before the others.
			jobs.add(0, job);
			// Waiters are woken only when something is ready, so adding a paused job wakes no one.
			if (isJobReady()) {
				notEmpty.signalAll();
			}
		} finally {
			lock.unlock();
		}
	}

	public void add(Job job) {
		lock.lock();
		try {
			jobs.add(job);
			if (isJobReady()) {
				notEmpty.signalAll();
			}
		} finally {
			lock.unlock();
		}
	}

	public Job getJob(long id) {
		lock.lock();
		try {
			for (Job job : jobs) {
				if (job.getId() == id) {
					return job;
				}
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	public List<Job> getJobs() {
		lock.lock();
		// The copy is taken under the lock so callers can iterate it without holding the lock.
		List<Job> listCopy = new ArrayList<Job>(jobs);
		lock.unlock();
		return listCopy;
	}

	public int getJobPositionInQueue(long id) {
		int position = 0 - numWorkers;
		Job job = getJob(id);
		if (job != null && !job.isRunning() && !job.isDone()) {
			List<Job> toDos = this.listTodo();
			for (Job j : toDos) {
				position++;
				if (j.getId() == id) {
					break;
				}
			}
		}
		return position <= 0 ? 0 : position;
	}

	public void incrementWorkerCount() {
		numWorkers++;
	}

	public void decrementWorkerCount() {
		numWorkers--;
	}

	public synchronized List<Job> list() {
		return new ArrayList<Job>(jobs);
	}

	/**
	 * Unlike getNextJob, this filter does not exclude running jobs, so they still count toward
	 * queue positions.
	 */
	public synchronized List<Job> listTodo() {
		List<Job> list = new ArrayList<Job>();
		lock.lock();
		try {
			for (Job job : jobs) {
				if (!job.isDone() && !job.isCanceled() && !job.isPaused()) {
					list.add(job);
				}
			}
		} finally {
			lock.unlock();
		}
		return list;
	}

	public boolean pause(long jobId) {
		lock.lock();
		try {
			// getJob takes the same lock again, which the reentrant lock allows.
			Job job = getJob(jobId);
			if (job == null) {
				return false;
			}
			// No signal is needed: pausing only makes the job stop counting as ready.
			job.setPaused(true);
			return true;
		} finally {
			lock.unlock();
		}
	}

	public boolean resume(long jobId) {
		lock.lock();
		try {
			Job job = getJob(jobId);
			if (job == null) {
				return false;
			}
			job.setPaused(false);
			if (isJobReady()) {
				notEmpty.signalAll();
			}
			return true;
		} finally {
			lock.unlock();
		}
	}

	public void save() {
		if (!LangUtils.hasValue(filename)) {
			return;
		}
		try {
			lock.lock();
			// An empty list removes the file rather than writing an empty list.
			if (!jobs.isEmpty()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Serialized to memory first, so the file is written in one writeBytes call after
				// the stream is closed.
				ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
				serOut.writeObject(jobs);
				serOut.close();

				FileUtility.writeBytes(filename, bos.toByteArray());
			} else {
				FileUtility.deleteAll(new File(filename));
			}
		} catch (ClosedByInterruptException e) {
			// interrupted while writing, ignore
		} catch (Throwable e) {
			log.warn("{}", e.toString(), e);
		} finally {
			lock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	public void load() {
		if (!LangUtils.hasValue(filename)) {
			return;
		}
		try {
			lock.lock();
			byte[] bytes = FileUtility.readBytes(filename);
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ObjectInputStream serIn = new ObjectInputStream(new BufferedInputStream(bis));
			List<Job> serJobs = (List<Job>) serIn.readObject();
			// Appends, so jobs added before load stay ahead of the restored ones.
			jobs.addAll(serJobs);
			serIn.close();
		} catch (FileNotFoundException e) {
			// no saved queue
		} catch (Throwable e) {
			// Any other failure, such as a class mismatch, deletes the file, so later loads start
			// from an empty queue.
			FileUtility.deleteAll(new File(filename));
			log.warn("Unable to load JobQueue, an old incompatible queue was found.");
		} finally {
			lock.unlock();
		}
	}

	public void waitUntilCompleted() throws InterruptedException {
		lock.lockInterruptibly();
		try {
			// Re-checked after every wakeup, because finish uses signal and not signalAll, and a
			// signal can arrive while a job is still ready.
			while (isJobReady()) {
				empty.await();
			}
		} catch (InterruptedException ie) {
			empty.signal(); // propagate to a non-interrupted thread
			throw ie;
		} finally {
			lock.unlock();
		}
	}

	public Job getNextJob() throws InterruptedException {
		lock.lockInterruptibly();
		Job nextJob = null;
		try {
			while (nextJob == null) {
				for (Job job : jobs) {
					// Running jobs are skipped as well, so two workers never receive the same job.
					if (!job.isDone() && !job.isCanceled() && !job.isPaused() && !job.isRunning()) {
						nextJob = job;
						break;
					}
				}
				if (nextJob == null) {
					// await releases the lock while waiting; add, addTop and resume signal this
					// when a ready job exists.
					notEmpty.await();
				}
			}
			// Marked running and saved before the lock is released, so the next caller's scan
			// passes over it.
			nextJob.start();
			save();
			sendSynch(new JobStartedEvent(nextJob));
			return nextJob;
		} finally {
			lock.unlock();
		}
	}

	public void finish(Job job, boolean done) {
		if (job == null) {
			return;
		} else if (job.isCanceled()) {
			send(new JobStoppedEvent(job));
			return;
		}

		lock.lock();
		try {
			job.stop(done);
			// Wakes one thread in waitUntilCompleted once the last ready job is done.
			if (job.isDone() && !isJobReady()) {
				empty.signal();
			}
			save();
		} finally {
			lock.unlock();
		}

		// send events without a lock
		send(new JobStoppedEvent(job));
	}

	public Job cancel(long id) {
		lock.lock();
		try {
			Job job = getJob(id);
			if (job != null) {
				// Marked canceled before removal, so a worker still holding this job reaches the
				// early return in finish.
				job.cancel();
				jobs.remove(job);
				// signalAll releases every waitUntilCompleted caller once nothing is ready.
				if (!isJobReady()) {
					empty.signalAll();
				}
				save();
			}
			return job;
		} finally {
			lock.unlock();
		}
	}

	public Job remove(long id) {
		lock.lock();
		try {
			Job job = getJob(id);
			if (job != null) {
				jobs.remove(job);
				if (!isJobReady()) {
					empty.signalAll();
				}
				save();
			}
			return job;
		} finally {
			lock.unlock();
		}
	}

	public void send(IEvent event) {
		// Events are skipped entirely when no listener is registered.
		if (getNumListeners() > 0) {
			publisher.send(event);
		}
	}

	public void sendSynch(IEvent event) {
		if (getNumListeners() > 0) {
			publisher.sendSynch(event);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void addListener(IListener listener, Class eventClassType) {
		publisher.addListener(listener, eventClassType);
	}

	public void addListener(IListener listener, Class... eventClassType) {
		publisher.addListener(listener, eventClassType);
	}

	@Override
	public void removeListener(IListener listener) {
		publisher.removeListener(listener);
	}

	public int getNumListeners() {
		return publisher.getNumListeners();
	}

	public void log() {
		try {
			// Reads the list without taking the lock; any exception during the walk is logged, not
			// thrown.
			for (Job j : jobs) {
				log.info("{}.{}", getClass().getSimpleName(), j);
			}
		} catch (Throwable e) {
			log.warn("{}", e.toString(), e);
		}
	}

	public static class JobStartedEvent extends Event {
		private static final long serialVersionUID = 5279400195679268242L;

		public JobStartedEvent(IJob job) {
			super(job);
		}

		public IJob getJob() {
			// The source is the job passed to the constructor.
			return (IJob) getSource();
		}
	}

	public static class JobUpdateEvent extends Event {
		private static final long serialVersionUID = -215316469447796677L;

		public JobUpdateEvent(IJob job) {
			super(job);
		}

		public IJob getJob() {
			return (IJob) getSource();
		}
	}

	public static class JobStoppedEvent extends Event {
		private static final long serialVersionUID = 4703947029459601888L;

		public JobStoppedEvent(IJob job) {
			super(job);
		}

		public IJob getJob() {
			return (IJob) getSource();
		}
	}

	public static interface Listener {
		public void handleEvent(JobStartedEvent event);

		public void handleEvent(JobUpdateEvent event);

		public void handleEvent(JobStoppedEvent event);
	}

	public void addListeners(IListener... listeners) {
		for (IListener l : listeners) {
			// Registers each listener for all three job event types in one call.
			publisher.addListener(l, JobStartedEvent.class, JobUpdateEvent.class, JobStoppedEvent.class);
		}
	}

}
