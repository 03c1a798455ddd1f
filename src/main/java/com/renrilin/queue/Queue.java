/*
 * Deprecated FIFO list guarded by its own monitor. add appends, or prepends on request, and wakes
 * one waiter. removeFirst returns the head, or when empty waits once and returns null. close marks
 * the queue closed, empties it and wakes every waiter, which ends QueueWorker loops.
 */
package com.renrilin.queue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Deprecated
public class Queue<T> {
	private final LinkedList<T> list = new LinkedList<T>();
	private boolean closed;

	public synchronized void add(T obj) {
		list.add(obj);
		this.notify();
	}

	public synchronized void add(T obj, boolean first) {
		if (first) {
			list.addFirst(obj);
		} else {
			list.add(obj);
		}
		this.notify();
	}

	public boolean isClosed() {
		return closed;
	}

	public synchronized boolean remove(T obj) {
		boolean removed = list.remove(obj);
		// Notifies even when nothing was removed.
		this.notify();
		return removed;
	}

	public synchronized boolean contains(T obj) {
		return list.contains(obj);
	}

	/**
	 * Return a copy of the queue
	 */
	public synchronized List<T> getCopy() {
		return new ArrayList<T>(list);
	}

	/**
	 * Return the first num items of the queue
	 */
	public synchronized List<T> getCopy(int num) {
		// Clamped to the size, for example num 10 on 3 items copies 3.
		int toIndex = Math.min(num, list.size());
		return new ArrayList<T>(list.subList(0, toIndex));
	}

	public void close() {
		closed = true;
		synchronized (this) {
			list.clear();
			this.notifyAll();
		}
	}

	public synchronized T removeFirst() {
		// When empty, it waits one time and then returns null even after a wakeup, so callers must
		// loop and call again.
		T obj = list.size() > 0 ? list.removeFirst() : null;
		if (obj == null) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				// Clears the interrupt flag and returns null, so an interrupt ends this wait
				// without ending the caller's loop.
				Thread.interrupted();
			}
		}
		return obj;
	}

	public int size() {
		return list.size();
	}
}
