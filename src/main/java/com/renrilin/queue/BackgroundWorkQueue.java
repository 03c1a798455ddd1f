/*
 * Runs ABackgroundWork items on a pool of threads that all take from one shared blocking queue, by
 * default ordered highest priority first and then earliest enqueue timestamp. enqueue stamps each
 * item with a strictly increasing timestamp and offers it. If every worker is busy and
 * setMaxWorkers allows it, enqueue then starts one more thread. Each worker counts itself busy
 * while handling an item, skips items whose isValid is false, and loops until the closed flag is
 * set. close sets that flag and enqueues one top-priority StopWork per worker, so threads blocked
 * in take wake up and exit.
 */
package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundWorkQueue {
	private final Logger log;
	private final String name;
	protected final BlockingQueue<ABackgroundWork> queue;
	private final List<BackgroundWorker> workers = Collections.synchronizedList(new ArrayList<BackgroundWorker>());
	private boolean closed;
	/**
	 * Serves only as the lock around lastEnqueueTimestamp.
	 */
	private Object[] enqeueTimestampMonitor = new Object[0];
	private final int numWorkers; // initial number of workers
	/**
	 * setMaxWorkers rejects values below numWorkers, and close resets this to 0 so that no more
	 * threads are added.
	 */
	private int maxWorkers = 0; // only used if greater than 0
	private int workerCount; // current number of workers
	/**
	 * Atomic because every worker thread raises and lowers it while enqueue reads it.
	 */
	private AtomicInteger busyWorkerCount = new AtomicInteger(0);
	private long lastEnqueueTimestamp;

	/**
	 * Threads are started here, so numWorkers threads are already blocked in take when the
	 * constructor returns. With 0 workers, nothing runs until a positive maxWorkers lets enqueue
	 * add one, because 0 busy >= 0 workers.
	 */
	protected BackgroundWorkQueue(String name, int numWorkers, BlockingQueue<ABackgroundWork> queue) {
		this.name = "BWQ-" + name + "::";
		this.log = LoggerFactory.getLogger(BackgroundWorkQueue.class, this.name);
		this.numWorkers = numWorkers;
		this.queue = queue;

		for (int i = 0; i < numWorkers; i++) {
			addWorker();
		}

		log.info("Initialized - numWorkers={}", numWorkers);
	}

	/**
	 * Uses a PriorityBlockingQueue.
	 */
	public BackgroundWorkQueue(String name, int numWorkers) {
		// 25 is only the initial capacity; PriorityBlockingQueue is unbounded, so offer in enqueue
		// never blocks or fails for lack of room.
		this(name, numWorkers, new PriorityBlockingQueue<ABackgroundWork>(25, new BackgroundWorkComparator()));
	}

	private void addWorker() {
		BackgroundWorker worker = new BackgroundWorker(queue);
		workers.add(worker);
		// Thread names use the running count, for example "BWQ-mail::-0", "BWQ-mail::-1".
		new Thread(worker, name + "-" + workerCount).start();
		workerCount++;
	}

	public void setMaxWorkers(int maxWorkers) {
		if (maxWorkers < numWorkers) {
			throw new RuntimeException("Invalid max workers! maxWorkers=" + maxWorkers + ", numWorkers=" + numWorkers);
		}
		this.maxWorkers = maxWorkers;

		log.info("maxWorkers={}", this.maxWorkers);
	}

	public void close() {
		// workers leave their loop once closed
		closed = true;
		// Zeroing this first keeps the StopWork enqueues below from starting new workers.
		maxWorkers = 0;
		// To account for busy workers, enqueue a StopWork for each worker
		// instead of calling stop() on each worker.
		int numWorkers = workers.size();
		for (int i = 0; i < numWorkers; i++) {
			// StopWork has Integer.MAX_VALUE priority, so the default comparator places it ahead
			// of pending work. Each worker that takes one returns to its loop, sees closed and
			// ends.
			enqueue(new StopWork());
		}
		workers.clear();
	}

	public int size() {
		return queue.size();
	}

	/**
	 * Flushes the queue - does not affect in-progress work.
	 */
	public ABackgroundWork[] clear() {
		// A snapshot is taken before clearing, so the caller gets back the items that were
		// pending.
		ABackgroundWork[] copy = queue.toArray(new ABackgroundWork[queue.size()]);
		queue.clear();
		return copy;
	}

	public void enqueue(ABackgroundWork work) {
		// avoid ties in enqueueTimestamp
		long next = getNextEnqueueTimestamp();

		work.setEnqueueTimestamp(next);
		queue.offer(work);
		log.info("after enqueue - size={}, #busy={}, #workers={}", queue.size(), busyWorkerCount.get(), workerCount);
		log.debug("work={}", work);
		expandWorkersIfNecessary();
	}

	protected void expandWorkersIfNecessary() {
		if (maxWorkers > 0) {
			int currentBusyWorkerCount = busyWorkerCount.get();
			// Adds at most one thread per enqueue, and only when every thread is busy. Example: 3
			// workers, 3 busy, maxWorkers 5 gives a fourth thread; with 2 busy, none is added.
			if (currentBusyWorkerCount >= workerCount && workerCount < maxWorkers) {
				log.debug("after enqueue, adding worker. #workers={}, #busy={}, maxWorkers={}", workerCount,
						currentBusyWorkerCount, maxWorkers);
				addWorker();
			}
		}
	}

	/**
	 * Enforces a monotonically increasing sequence of timestamps
	 */
	private long getNextEnqueueTimestamp() {
		synchronized (enqeueTimestampMonitor) {
			long ts = Time.getNowInMillis();
			// Example: two calls within millisecond 1000 return 1000 and then 1001. A third call
			// still at 1001 returns 1002, so ties never occur.
			if (ts > lastEnqueueTimestamp) {
				lastEnqueueTimestamp = ts;
				return lastEnqueueTimestamp;
			}
			lastEnqueueTimestamp += 1;
			return lastEnqueueTimestamp;
		}
	}

	private class BackgroundWorker implements Runnable {
		private BlockingQueue<ABackgroundWork> myQueue;
		private ABackgroundWork work;

		public BackgroundWorker(BlockingQueue<ABackgroundWork> workQueue) {
			this.myQueue = workQueue;
		}

		@Override
		public void run() {
			final Thread thread = Thread.currentThread();
			final String threadName = thread.getName();

			while (!closed) {
				try {
					// Blocks until an item is available; for the default queue that is the
					// highest-priority, earliest-stamped one.
					work = myQueue.take();
					if (work != null) {
						// Counted as busy before running, so expandWorkersIfNecessary sees this
						// thread as occupied even for work that turns out invalid.
						busyWorkerCount.incrementAndGet();
						boolean valid = work.isValid();
						if (valid) {
							long start = System.currentTimeMillis();
							try {
								// Set the work id on the thread name for logging
								// purposes
								// This is all the thread is occupied doing.
								thread.setName(threadName + "_" + work.getId());

								work.performWork();
							} finally {
								// Replace the worker name when the work is
								// completed.
								thread.setName(threadName);
							}
							long duration = System.currentTimeMillis() - start;
							work.setDurationTime(duration);
							log.debug("Completed work - duration(ms)={}, {}", duration, this);
						} else {
							log.debug("Skipping invalid work. {}", this);
						}
						log.debug("after dequeue - size={}, #busy={}, {}", myQueue.size(), busyWorkerCount.get(), this);
					}
				} catch (Throwable e) {
					// Catching Throwable keeps the thread looping after a failing item instead of
					// shrinking the pool.
					log.warn("{} Unexpected exception in BackgroundWorkQueue {}, {}", name, this, e.toString(), e);
				} finally {
					// Undoes the increment for every item taken, including invalid or failing
					// ones. Resetting work makes toString show null between items.
					if (work != null) {
						busyWorkerCount.decrementAndGet();
						work = null;
					}
				}
			}
			log.debug("{} BackgroundWorker finished..{}", name, this);
		}

		public String toString() {
			return Thread.currentThread().getName() + "; " + work;
		}
	}

	private static class BackgroundWorkComparator implements Comparator<ABackgroundWork> {
		@Override
		public int compare(ABackgroundWork o1, ABackgroundWork o2) {
			int p1 = o1.getPriority();
			int p2 = o2.getPriority();
			// Explicit comparison avoids subtraction overflow with StopWork's Integer.MAX_VALUE.
			// Example: priorities 5 and 2 give -1, so 5 is taken first.
			int compare = p1 > p2 ? -1 : (p1 == p2 ? 0 : 1);

			if (compare == 0) {
				long t1 = o1.getEnqueueTimestamp();
				long t2 = o2.getEnqueueTimestamp();

				// With equal priorities, the earlier stamp goes first; because stamps are
				// distinct, this keeps insertion order within a priority.
				compare = t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
			}
			return compare;
		}
	}

	private static class StopWork extends ABackgroundWork {

		public int getPriority() {
			return Integer.MAX_VALUE;
		}

		public boolean isValid() {
			return true;
		}

		public void performWork() {
			// do nothing
		}

		public String getId() {
			return "StopWork";
		}

	}

	/**
	 * Log work queue contents.
	 */
	public void log() {
		// Array snapshot of pending items; PriorityBlockingQueue.toArray does not return them in
		// take order.
		Object[] objects = queue.toArray();
		
		log.info("================ {} - #items={} ================", name, objects.length);
		log.info("numWorkers={}", numWorkers);
		if (maxWorkers > 0) {
			log.info("maxWorkers={}", maxWorkers);
			log.info("workerCount={}", workerCount);
		}
		log.info("busyWorkerCount={}", busyWorkerCount.get());
		for (Object object: objects) {
			log.info("BWQ item: {}", object);
		}
	}
}
