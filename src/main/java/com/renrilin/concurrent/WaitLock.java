package com.renrilin.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition, for a thread that sends a request and waits to be signalled when the
 * answer arrives. The waiter takes the lock before sending, so a signal cannot be missed.
 */
public class WaitLock extends ReentrantLock {

    private static final long serialVersionUID = 4325780211870226457L;

    private final Condition condition = newCondition();

    /**
     * Waits for a signal; the lock must be held.
     *
     * @return false if the time ran out first
     */
    public boolean await(long time, TimeUnit unit) throws InterruptedException {
        return this.condition.await(time, unit);
    }

    /**
     * Wakes every thread waiting on the lock; the lock must be held.
     */
    public void signalAll() {
        this.condition.signalAll();
    }

    /**
     * Takes the lock and wakes every thread waiting on it; a null lock is ignored.
     */
    public static void signalAll(WaitLock lock) {
        if (lock == null) {
            return;
        }
        lock.lock();
        try {
            lock.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
