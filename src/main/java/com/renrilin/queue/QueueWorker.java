/*
 * Thread that takes items from a Queue and passes each to the subclass's handle until the queue is
 * closed.
 */
package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public abstract class QueueWorker<T> extends Thread {
	private static final Logger log = LoggerFactory.getLogger(QueueWorker.class);
	protected final Queue<T> queue;
	private T item;

	public QueueWorker(String threadName, Queue<T> queue) {
		super(threadName);
		this.queue = queue;
	}

	public T getItem() {
		return item;
	}

	public void run() {
		while (!queue.isClosed()) {
			try {
				T obj = null;
				// Holding the queue's monitor makes the take and the item record one step; wait
				// inside removeFirst releases it meanwhile.
				synchronized (queue) {
					obj = queue.removeFirst();
					item = obj;
				}
				// Null means the worker was woken without an item, so the loop re-checks isClosed.
				if (obj != null) {
					handle(obj);
					item = null;
				}
			} catch (Throwable e) {
				// Catching Throwable keeps the thread running after a failed item.
				log.warn("Exception handling item in QueueWorker! {}, {}", e.getMessage(), this, e);
			}
		}
	}

	protected abstract void handle(T item);
}
