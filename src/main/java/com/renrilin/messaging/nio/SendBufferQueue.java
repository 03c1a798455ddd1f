package com.renrilin.messaging.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.nio.DataBufferList;
import com.renrilin.utils.LangUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.LinkedList;
import java.util.List;

/**
 * A queue that restricts the number of items being used so that the queue size
 * doesn't exceed memory. This blocking thread-safe queue will block the
 * writers until there is room in the queue for their item.
 * 
 */
public final class SendBufferQueue {

	static private final Logger log = LoggerFactory.getLogger(SendBufferQueue.class);

	private final IConnection connection;

	/** Buffer lists waiting to be sent */
	private final LinkedList<DataBufferList> items = new LinkedList<DataBufferList>();

	/** Priority buffer lists waiting to be sent */
	private final LinkedList<DataBufferList> priorityItems = new LinkedList<DataBufferList>();

	/** If true, this queue has been closed */
	private boolean closed;

	/** The current size of this queue (in bytes) */
	private int queueSize;

	/** Maximum size of this queue (in bytes) */
	private int maxSize;

	/**
	 * Extra bytes over maxSize allowed only for priority items; starts at 0.
	 */
	private int priorityOverflow;

	/** Number of items in {@link #items} and {@link #priorityItems} */
	private int numItems;

	/** Number of threads waiting for the queue to shrink down */
	private int waitingCount;

	/** Number of threads waiting for the priority queue to shrink down */
	private int waitingPriorityCount;

	/** The last enqueue call was at this timestamp */
	private long lastEnqueue;

	/** The amount of time to wait (in ms) for a buffer to be enqueued */
	private long enqueueTimeout;

	/**
	 * Constructor.
	 * 
	 * @param maxSize Maximum size (> 1) of the queue
	 * @throws IllegalArgumentException if the max size is not > 1
	 */
	public SendBufferQueue(IConnection connection, int maxSize) {
		// Checked before any field is set, so maxSize of 1 or less throws and no queue is built;
		// line 340 stores the same value again.
		setMaxSize(maxSize);
		this.connection = connection;
		this.maxSize = maxSize;
		// Time in ms a blocked enqueue waits per wait() call, and the idle gap since lastEnqueue
		// that counts as timed out.
		this.enqueueTimeout = 60 * 1000; // always default to 1 minute
	}

	/**
	 * Check to make sure that the given size is legal and set the maximum size
	 * of this queue accordingly.
	 * 
	 * @param maxSize The desired maximum size (in bytes)
	 * @throws IllegalArgumentException if the <tt>maxSize</tt> is not > 1
	 */
	public final synchronized void setMaxSize(int maxSize) {
		if (maxSize <= 1) { throw new IllegalArgumentException("max queue size must be >= 1"); }
		this.maxSize = maxSize;
	}

	/**
	 * 
	 * @param priorityOverflow
	 * @throws IllegalArgumentException if <tt>priorityOverflow</tt> is < 0
	 */
	public synchronized void setPriorityOverflow(int priorityOverflow) {
		if (priorityOverflow < 0) { throw new IllegalArgumentException("Priority overflow must be >= 0"); }
		this.priorityOverflow = priorityOverflow;
	}

	/**
	 * @param durationInMs
	 *            The maximum amount of time (in ms) to wait for something to be
	 *            enqueued
	 * @throws IllegalArgumentException if the <tt>durationInMs</tt> is not > 0
	 */
	public synchronized void setEnqueueTimeout(long durationInMs) {
		if (durationInMs <= 0) { throw new IllegalArgumentException("Enqueue timeout must be > 0"); }
		this.enqueueTimeout = durationInMs;
	}

	/**
	 * Add this new item to the internal queue. If that internal queue is
	 * currently at it's limit, then just wait for the queue to shrink down to
	 * some smaller state.
	 * 
	 * @param newItem The item to add
	 * @throws ClosedException if this queue has been closed
	 * @throws DiscardedException if the new item has been discarded due to this
	 *             queue being overloaded
	 * @throws EnqueueTimeoutException if enqueuing an item timed out
	 */
	public final synchronized void enqueue(DataBufferList newItem) throws ClosedException,
			DiscardedException, EnqueueTimeoutException {
		checkClosed();
		// A full queue falls through; discardable items are dropped at once, others block until
		// room frees, the queue closes, or the timeout fires.
		if (addToList(newItem)) { return; }
		boolean finer = log.isTraceEnabled();
		// we didn't add the item...that means we are full...either we toss it or we add it to our count
		if (newItem.isDiscardable()) {
			if (finer) {
				finer("enqueue...discarding: newItem=" + newItem.hashCode() + ":" + newItem);
			}
			throw new DiscardedException();
		}

		// increment to indicate that we are waiting
		waitingCount++; // add to the number to wait
		boolean priority = newItem.isPriority();
		if (priority) {
			waitingPriorityCount++;
		}
		if (finer) {
			finer("enqueue...waiting: newItem=" + newItem.hashCode() + ":" + newItem);
		}
		long startTime = System.currentTimeMillis();
		for (;;) {
			try {
				// Woken by getNext(), close(), or another enqueuer; a wait may also end on
				// timeout, so every wakeup rechecks state.
				this.wait(enqueueTimeout); // in ms
			} catch (InterruptedException e) {
				// clear the interrupt...we are in a loop
				Thread.interrupted();
			}
			checkClosed(); // if the queue was closed then we need to error out
			// While any priority item is waiting, plain items do not try to add, so priority
			// enqueuers get freed space first.
			if (priority || 0 == this.waitingPriorityCount) {
				if (addToList(newItem)) {
					// we added it...so we can return
					if (finer) {
						finer("Waiting item has been added...returning: waited(ms)="
								+ (System.currentTimeMillis() - startTime) + ", cnt=" + waitingCount + ", pcnt="
								+ waitingPriorityCount + ", newItem=" + newItem.hashCode() + ":" + newItem);
					}
					// decrement to indicate that we no longer are waiting
					if (priority) {
						waitingPriorityCount--;
					}
					waitingCount--;
					if (waitingCount > 0) {
						// Passes the wakeup on so other waiters retry now instead of waiting for
						// the next getNext().
						this.notifyAll();
					}
					return;
				} else if (hasEnqueueTimedOut()) {
					log.warn(
							"Outbound buffer enqueue taking too long, clearing queue and disconnecting, connection={}, Avg. Write={} B/s, Avg. Read={} B/s",
							connection, connection.getAverageWriteRateInBytesPerSec(),
							connection.getAverageReadRateInBytesPerSec());

					if (log.isDebugEnabled()) {
						log.debug("Size of outbound buffers before clearing : priority = {} bytes | regular = {} bytes",
								getBufferListSize(priorityItems), getBufferListSize(items));
						log.debug("Size of my waiting message (only kill thread): {} bytes",
								newItem.getOriginalTotalBytes());
						logWaitingThreads();
					}
					// Closes the connection, not this queue; waitingCount and waitingPriorityCount
					// are not decremented on this path.
					connection.close();
					throw new EnqueueTimeoutException();
				}
			}
		}
	}

	/**
	 * Logs the current thread's stack and the stacks of all threads waiting on this queue's monitor.
	 */
	private synchronized void logWaitingThreads() {
		StringBuilder sb = new StringBuilder();
		sb.append("====-> Kill Thread\n").append(LangUtils.dumpStack(new Throwable()));
		ThreadMXBean threadMx = ManagementFactory.getThreadMXBean();
		if (threadMx.isObjectMonitorUsageSupported()) {
			ThreadInfo[] tinfo = threadMx.dumpAllThreads(true, false);
			// Threads blocked or waiting on this queue report a lock whose identity hash matches
			// this object.
			final int monitorIdentity = System.identityHashCode(this);
			for (ThreadInfo info : tinfo) {
				LockInfo lockInfo = info.getLockInfo();
				if (lockInfo != null && lockInfo.getIdentityHashCode() == monitorIdentity) {
					sb.append("=====-> Waiting Thread\n");
					sb.append(LangUtils.stackElementsToString(info.getStackTrace()));
				}
			}
		} else {
			sb.append("!! No object monitor usage in jvm. Skipping wait thread search. !!");
		}
		log.debug(sb.toString());
	}

	private final long getBufferListSize(List<DataBufferList> buffers) {
		long total = 0;
		for (DataBufferList buf : buffers) {
			total += buf.getOriginalTotalBytes();
		}
		return total;
	}

	/**
	 * Check if this queue has been closed. If it has been closed, throw an
	 * exception.
	 * 
	 * @throws ClosedException
	 */
	private final void checkClosed() throws ClosedException {
		if (closed) { throw new ClosedException(this); }
	}

	/**
	 * 
	 * @return
	 */
	private final boolean hasEnqueueTimedOut() {
		// Timed out means no item was added for longer than enqueueTimeout while someone waits.
		// Example: timeout 60000, last add 61000 ms ago, one waiter gives true.
		return ((System.currentTimeMillis() - lastEnqueue) > enqueueTimeout) && (waitingCount > 0);
	}

	/**
	 * 
	 * @param newItem
	 * @return true if the item was added, false if its not
	 */
	private final boolean addToList(DataBufferList newItem) {
		boolean added = false;
		// assumption -- this is in a sync call
		if (isCapacityAvailable(newItem)) {
			// we have room in the queue
			// increment the queueSize -- do it here so that we prevent other threads from hitting this same if statement
			// including ourselves in the getNext() method (the client that is pulling items out of this queue)
			int numBytes = newItem.getOriginalTotalBytes();
			if (newItem.isPriority()) {
				priorityItems.add(newItem);
			} else {
				items.add(newItem);
			}
			lastEnqueue = System.currentTimeMillis();
			queueSize += numBytes;
			numItems++;
			added = true;

			// Each successful add asks the connection to watch for writability; getNext() removes
			// that interest once empty.
			connection.getContext().addWriteInterest();
		}
		return added;
	}

	/**
	 * 
	 * @param item
	 * @return
	 */
	private final boolean isCapacityAvailable(DataBufferList item) {
		// An empty queue takes any item, even one larger than maxSize, so an oversized item cannot
		// block forever.
		if (numItems == 0) {
			// if we don't have any items in the queue...let the new item through
			// this prevents any weird queue problems
			return true;
		}
		int numBytes = item.getOriginalTotalBytes();
		// Example: queueSize 900, maxSize 1000, priorityOverflow 200, item 250 bytes: a priority
		// item fits (1150 <= 1200), a plain one does not (1150 > 1000).
		return (queueSize + numBytes <= maxSize + (item.isPriority() ? priorityOverflow : 0));
	}

	/**
	 * A writing thread requests a new buffer list and we pull the first one out
	 * of the queue, check to see if the queue size is okay now, and return it.
	 * 
	 * @return
	 * @throws ClosedException if this queue has been closed
	 */
	public final synchronized DataBufferList getNext() throws ClosedException {
		checkClosed();
		// Notifies before removing, but waiters only rerun after this synchronized method returns,
		// so they see the freed space.
		if (waitingCount > 0) {
			this.notifyAll();
		}

		DataBufferList nextBuffer;
		if (numItems == 0) {
			// return null so the queue doesn't block
			assert queueSize == 0;
			connection.getContext().removeWriteInterest();
			log.trace("getNext(): Nothing to write. Returning null. {}", this);
			return null;
		} else if (priorityItems.size() > 0) {
			// Priority items always drain before any plain item.
			nextBuffer = priorityItems.removeFirst();
		} else {
			nextBuffer = items.removeFirst();
		}
		// decrement num bytes
		queueSize -= nextBuffer.getOriginalTotalBytes();
		numItems--;
		log.trace("getNext(): Returning buffer {} | {}", nextBuffer, this);
		return nextBuffer;
	}

	/**
	 * Close down this queue. This marks the queue as closed so that it won't
	 * allow much from happening, clears all items that are currently queued
	 * and wakes up any waiting threads.
	 */
	public final synchronized void close() {
		// mark as closed
		closed = true;

		// reset all counters
		waitingCount = 0;
		// queueSize is not reset here; any enqueue or getNext() then throws ClosedException.
		waitingPriorityCount = 0;
		items.clear();
		priorityItems.clear();
		numItems = 0;

		// notify the world
		this.notifyAll();
	}

	@VisibleForTesting
	public synchronized int enqueuesWaiting() {
		return waitingCount;
	}

	/**
	 * Exception thrown if the queue has been closed.
	 */
	static public final class ClosedException extends IOException {
		private static final long serialVersionUID = 1711111891558207824L;

		/**
		 * Constructor.
		 * 
		 * @param bq The blocking queue that has been closed
		 */
		public ClosedException(SendBufferQueue bq) {
			super("BlockingQueue has been closed. " + bq);
		}

		@Override
		public String toString() {
			return "SendBufferQueue.Closed: " + this.getMessage();
		}
	}

	/**
	 * Exception thrown if the new item has been discarded due to this queue
	 * being overloaded.
	 */
	static public final class DiscardedException extends IOException {
		private static final long serialVersionUID = 1749899363436468020L;
	}

	/**
	 * Thrown if this queue waited too long for capacity to free up.
	 * 
	 */
	static public final class EnqueueTimeoutException extends IOException {
		private static final long serialVersionUID = 1L;
	}

	private final void finer(String msg) {
		log.trace(msg + ": " + this);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("SendBufferQueue[");
		buffer.append("closed=").append(closed);
		buffer.append(", queueSize=").append(queueSize);
		buffer.append(", maxSize=").append(maxSize);
		buffer.append(", enqueueTimeout=").append(enqueueTimeout);
		buffer.append(", numItems=").append(numItems);
		buffer.append(", waitingCount=").append(waitingCount);
		buffer.append(", waitingPriorityCount=").append(waitingPriorityCount);
		buffer.append(", items.size()=").append(items.size());
		buffer.append(", priorityItems.size()=").append(priorityItems.size());
		buffer.append(", lastEnqueueTS=").append(lastEnqueue);
		buffer.append("]");
		return buffer.toString();
	}
}
