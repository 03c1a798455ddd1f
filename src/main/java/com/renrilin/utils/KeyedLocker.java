package com.renrilin.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.Closeable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A sort of reverse on Locks, instead of having many objects with locks, maintain a mapping of
 * objects to a lock.
 */
public class KeyedLocker<K> {
    /**
     * Weak values let an idle lock be collected. A holder keeps it reachable, so two callers
     * holding the same key always share one lock.
     */
    private LoadingCache<K, ReentrantLock> locks = CacheBuilder.newBuilder()
            .weakValues()
            .build(new CacheLoader<K, ReentrantLock>() {
                @Override
                public ReentrantLock load(K key) throws Exception {
                    return new ReentrantLock();
                }
            });

    /**
     * Acquire a lock on the passed in key. When done, make sure to close the lock.
     */
    public AcquiredLock lock(K key) {
        // Blocks until the lock is held. Close the result, for example with try-with-resources, on
        // the same thread.
        return new AcquiredLock(locks.getUnchecked(key));
    }

    /**
     * An acquired lock.
     */
    public static class AcquiredLock implements Closeable {
        private final ReentrantLock underlyingLock;

        public AcquiredLock(ReentrantLock underlyingLock) {
            this.underlyingLock = underlyingLock;
            // The lock is taken in the constructor, so every instance stands for a held lock.
            underlyingLock.lock();
        }

        @Override
        public void close() {
            // ReentrantLock.unlock throws if the calling thread does not hold it.
            underlyingLock.unlock();
        }
    }
}
