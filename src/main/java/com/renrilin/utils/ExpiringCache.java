package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An Expiring Cache implementation that can be used to control the lifecycle of the data
 * placed into this map. Entries expire 90 seconds after insertion unless an explicit expiration time is given.
 * The internal delete task is executed at an interval of 60 seconds.
 * <p/>
 * A shared instance is available through {@link #getInstance()}, however the singleton is not enforced.
 */
@Deprecated
public class ExpiringCache {
    private static final Logger log = LoggerFactory.getLogger(ExpiringCache.class);
    /**
     * Built during class loading, so loading the class starts the shared daemon timer.
     */
    private static final ExpiringCache self = new ExpiringCache();
    private static Timer internalTimer = null;
    private static final boolean timerIsDaemon = true;
    private static final long TASK_DELAY = 60000L;

    /**
     * Static, so every instance, including subclasses, shares the same entries. Every access locks
     * this map.
     */
    private static final Map<Object, Map<Object, ExpiringCacheEntry>> expiringCache = new HashMap<Object, Map<Object, ExpiringCacheEntry>>();

    protected ExpiringCache() {
        // A daemon timer does not keep the JVM alive. Each constructor call replaces the static
        // timer reference, while earlier timers keep running their own task.
        internalTimer = new Timer(timerIsDaemon);
        // The first sweep runs at once, then every 60000 ms. An entry can therefore outlive its
        // expiry by up to one interval before removal and its callback.
        internalTimer.schedule(new ClearCacheTask(), 0, TASK_DELAY);
    }

    /** Get the application singleton */
    @Deprecated
    public static ExpiringCache getInstance() {
        return self;
    }

    /**
     * Puts an entry into the cache, with the specified cacheKey and key.
     * The entry object MUST NOT BE NULL.
     */
    public void put(Object cacheKey, Object key, Object entry) throws InvalidEntryException {
        ExpiringCacheEntry cacheEntry = new ExpiringCacheEntry(entry);
        put(cacheKey, key, cacheEntry);
    }

    /**
     * Same as {@link #put(Object, Object, Object)}, except that the caller specifies
     * an absolute expiration time for the entry to be stored in the cache.
     *
     * @param expirationDate an absolute time in millis at which the entry should be
     *                       forcefully expired.
     */
    public void put(Object cacheKey, Object key, Object entry, long expirationDate) throws InvalidEntryException {
        ExpiringCacheEntry cacheEntry = new ExpiringCacheEntry(entry, expirationDate);
        put(cacheKey, key, cacheEntry);
    }

    /**
     * Puts an entry into the specified subsection of the cache with the given key
     *
     * @param cacheKey the subsection
     * @param key      the key used to access the entry in the cache
     * @throws InvalidEntryException - thrown when your entry is null or its expiration time is not positive.
     */
    private void put(Object cacheKey, Object key, ExpiringCacheEntry entry) throws InvalidEntryException {
        // Rejects a null entry and a non-positive expiration. A put with an explicit time already
        // in the past passes this check and stays until the next sweep removes it.
        if (!entry.isValid()) {
            throw new InvalidEntryException("ExpiringCacheEntry is invalid. entry=" + entry);
        }

        synchronized (expiringCache) {
            Map<Object, ExpiringCacheEntry> cache;
            cache = expiringCache.get(cacheKey);
            if (cache == null) {
                cache = new HashMap<Object, ExpiringCacheEntry>();
                expiringCache.put(cacheKey, cache);
            }
            // Replaces any earlier entry under the same key without running its expiry callback.
            cache.put(key, entry);
        }
    }

    /**
     * Attempts to retrieve an entry in the cache with the given cacheKey and key.
     *
     * @param cacheKey Specific Cache Key.
     * @param key      Cache Entry Key.
     * @return null if there is no cached value for the cacheKey and key that are passed in.
     */
    @SuppressWarnings({ "unchecked" })
    public <T> T get(Object cacheKey, Object key) {
        ExpiringCacheEntry entry = null;
        synchronized (expiringCache) {
            Map<Object, ExpiringCacheEntry> cache = expiringCache.get(cacheKey);
            if (cache != null) {
                entry = cache.get(key);

                // An expired entry is hidden from readers but not removed here. Removal and the
                // callback are left to the timer sweep.
                if (entry == null || entry.isExpired()) {
                    return null;
                }
            }
        }

        return (entry != null ? (T) entry.getEntry() : null);
    }

    /**
     * @param cacheKey the cache subsection to return. If this is set to null, or is not found, an empty
     *                 set will be returned.
     */
    @SuppressWarnings({ "unchecked" })
    public Collection getAllKeys(Object cacheKey) {
        synchronized (expiringCache) {
            Map cache = expiringCache.get(cacheKey);
            if (cache != null) {
                // Returns a copy of the key set taken under the lock, so callers can iterate it
                // safely while put, remove and the sweep change the cache.
                return new HashSet(cache.keySet());
            }
            return Collections.EMPTY_SET;
        }
    }

    /**
     * Remove the specified entry from the cache.
     *
     * @param cacheKey sub-section
     * @param key      indexing key in sub-mapping
     */
    @SuppressWarnings({ "unchecked" })
    public void remove(Object cacheKey, Object key) {
        synchronized (expiringCache) {
            Map cache = expiringCache.get(cacheKey);
            if (cache != null) {
                cache.remove(key);
            }
        }
    }

    /** Remove all entries under the specified tree key */
    @SuppressWarnings({ "unchecked" })
    public void clear(Object cacheKey) {
        synchronized (expiringCache) {
            Map cache = expiringCache.get(cacheKey);
            if (cache != null) {
                // Leaves the emptied subsection map in place, and no expiry callbacks run for the
                // cleared entries.
                cache.clear();
            }
        }
    }

    /** Determine the size of the specified subsection */
    @SuppressWarnings({ "unchecked" })
    public int size(Object cacheKey) {
        synchronized (expiringCache) {
            Map cache = expiringCache.get(cacheKey);
            if (cache != null) {
                // The count includes expired entries not yet swept.
                return cache.size();
            }
        }
        return 0;
    }

    /**
     * The ClearCacheTask is responsible for iterating each and every object
     * that is currently in the cache, and determining whether or not it
     * has expired yet.
     */
    public class ClearCacheTask extends TimerTask {

        @SuppressWarnings({ "unchecked" })
        private void executelTimeoutCallback(ExpiringCacheEntry entry) {
            if (entry != null && entry.getEntry() != null) {
                // Callback errors are caught and logged so one failing item cannot stop the rest
                // of the sweep.
                try {
                    if (entry.getEntry() instanceof IExpiringCacheItem) {
                        IExpiringCacheItem e = (IExpiringCacheItem) entry.getEntry();
                        e.expiredEvent();
                    }
                } catch (Throwable t) {
                    log.error("Unexpected exception while running cached item expired event.", t);
                }
            }
        }

        @Override
        @SuppressWarnings({ "unchecked" })
        public void run() {
            // The catch around the whole sweep keeps the task alive, because a TimerTask that
            // throws cancels its Timer.
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Checking cache for expired entries...");
                }

                long now = System.currentTimeMillis();
                synchronized (expiringCache) {
                    // Walks keySet and values together, relying on HashMap giving both views in
                    // the same order, so each key lines up with its map. This only holds while the
                    // lock blocks changes.
                    Iterator keys = expiringCache.keySet().iterator();
                    for (Iterator i = expiringCache.values().iterator(); i.hasNext();) {
                        Map cache = (Map) i.next();
                        Object key = keys.next();
                        if (log.isTraceEnabled()) {
                            log.trace("Cache Category: " + key + "; size: " + cache.values().size());
                        }

                        for (Iterator j = cache.values().iterator(); j.hasNext();) {
                            ExpiringCacheEntry entry = (ExpiringCacheEntry) j.next();
                            if (entry.isExpired(now)) {
                                // The callback runs while the cache lock is held. It must not
                                // block for long, and calls from other threads into the cache will
                                // wait until it returns.
                                executelTimeoutCallback(entry);
                                // Removing through the iterator avoids
                                // ConcurrentModificationException. The emptied subsection map
                                // itself is never removed.
                                j.remove();
                            }
                        }
                        if (log.isTraceEnabled()) {
                            log.trace("Cache Category: " + key + "; size: " + cache.values().size());
                        }
                    }
                }
            }
            catch (Throwable t) {
                log.error("Unexpected exception while checking cache for expired items.", t);
            }
        }
    }

    private class ExpiringCacheEntry {

        private ExpiringCacheEntry() {
            this.resetExpirationTime();
        }

        public ExpiringCacheEntry(Object entry) {
            this();
            this.entry = entry;
        }

        public ExpiringCacheEntry(Object entry, Long time) {
            if (time != null) {
                this.expirationTime = time;
            } else {
                this.resetExpirationTime();
            }
            this.entry = entry;
        }

        /**
         * Field initializers run before the constructor bodies, so the 0 here does not overwrite
         * the expiry those bodies set.
         */
        private long expirationTime = 0;
        private Object entry;

        public boolean isValid() {
            return expirationTime > 0 && entry != null;
        }

        public boolean isExpired() {
            return isExpired(System.currentTimeMillis());
        }

        public boolean isExpired(long time) {
            // Strictly less than, so an entry is still live at the exact millisecond of its
            // expirationTime.
            return (expirationTime < time);
        }

        public void resetExpirationTime() {
            this.expirationTime = System.currentTimeMillis() + DEFAULT_EXPIRATION_ADJUSTMENT;
        }

        public Object getEntry() {
            return this.entry;
        }

        public static final long DEFAULT_EXPIRATION_ADJUSTMENT = 90000L;
    }
}
