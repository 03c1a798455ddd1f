package com.renrilin.utils;

import java.util.LinkedList;

/**
 * An unbounded first-in first-out queue whose readers wait for items, until it is closed.
 */
public class BlockingQueue {

    private final LinkedList<Object> items = new LinkedList<Object>();
    private boolean closed;

    /**
     * @throws ClosedException if the queue is closed
     */
    public synchronized void enqueue(Object item) {
        if (this.closed) {
            throw new ClosedException();
        }
        this.items.add(item);
        notify();
    }

    /**
     * Waits for the next item.
     *
     * @throws ClosedException once the queue is closed, or if the wait is interrupted
     */
    public synchronized Object dequeue() {
        while (this.items.isEmpty() && !this.closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ClosedException();
            }
        }
        if (this.closed) {
            throw new ClosedException();
        }
        return this.items.removeFirst();
    }

    /**
     * Drops any items left and releases every waiting reader.
     */
    public synchronized void close() {
        this.closed = true;
        this.items.clear();
        notifyAll();
    }

    public static class ClosedException extends RuntimeException {

        private static final long serialVersionUID = -1781233540574634851L;

        public ClosedException() {
            super("BlockingQueue has been closed.");
        }
    }
}
