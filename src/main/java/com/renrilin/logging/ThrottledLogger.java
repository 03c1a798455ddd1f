package com.renrilin.logging;

import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;

/**
 * This class makes an attempt to limit the # of log lines emitted, by requiring a 'key' that identifies the log
 * statement as well as, possibly multiple instances of the same log statement.<br>
 * <br>
 * Obviously, any log statement with a 'key' that, at runtime, doesn't repeat more than once the log interval is
 * ineffective.<br>
 * <br>
 * This class will count the occurrences of the same log statement and emit the most recently recorded instance of that
 * log statement.
 */
public class ThrottledLogger<K> {

    /**
     * Holds only the latest call's arguments; earlier ones in the same window are dropped, and
     * only their count is kept.
     */
    private static final class MessageAndObjects {
        private final Level logLevel;
        private final String message;
        private final Object[] objects;

        public MessageAndObjects(final Level logLevel, final String message, final Object[] objects) {
            this.logLevel = logLevel;
            this.message = message;
            this.objects = objects;
        }
    }

    private final Logger log;
    private final long logIntervalMs;
    private final LoadingCache<K, InnerLogger> cacheOLoggers;

    /**
     * One per key. It counts calls and writes at most one summary line per interval.
     */
    private class InnerLogger {

        private final AtomicLong count = new AtomicLong(0);
        private volatile MessageAndObjects latestMessage = null;
        private final AtomicBoolean logGuard = new AtomicBoolean(false);
        private volatile long lastLogTime = 0;

        public void log(final Level logLevel, final String message, final Object... objects) {
            latestMessage = new MessageAndObjects(logLevel, message, objects);
            count.incrementAndGet();
            logIfNecessary();
        }

        private void logIfNecessary() {
            // this log-if-necessary will be called when the count is updated, or during a purge
            // this could lead multiple threads using InnerLogger where multiple threads could call count.incrementAndGet
            // the log guard will make sure that only one thread outputs a log message if necessary
            if (!logGuard.compareAndSet(false, true)) {
                return;
            }
            try {
                final long now = System.currentTimeMillis();
                final long lastLogTime = this.lastLogTime;
                final long interval = now - lastLogTime;
                // Strictly greater, so a zero interval still needs at least one millisecond
                // between summaries. The count check means an evicted idle logger writes nothing.
                if (interval > logIntervalMs && count.get() > 0) {
                    this.lastLogTime = now;
                    // Resets the count before reading the message, so increments after this point
                    // go to the next batch.
                    final long count = this.count.getAndSet(0);
                    // now that we've captured the count, we can be fairly confident that the message original used
                    // to represent the entire batch was captured as well
                    final MessageAndObjects latest = latestMessage;
                    final String msg = Logger.processObjects(latest.message, latest.objects);
                    // A first summary has no earlier write, so the elapsed time is shown as 0
                    // instead of time since the epoch.
                    final long displayInterval = lastLogTime <= 0 ? 0 : interval;
                    log.log(latest.logLevel, "Saw {} messages like this in {}; {}", count,
                        Time.getElapsedTimeString(displayInterval), msg);
                }
            } finally {
                // Always released, even if formatting or logging throws, so the key does not stop
                // logging permanently.
                logGuard.compareAndSet(true, false);
            }
        }
    }

    public ThrottledLogger(final Logger log, final long logIntervalMs) {
        Preconditions.checkArgument(logIntervalMs >= 0);
        Preconditions.checkNotNull(log);
        this.log = log;
        this.logIntervalMs = logIntervalMs;

        // Expiry at twice the interval means a key idle that long is evicted; the removal listener
        // then writes its pending summary, but only when cache maintenance runs, such as on access
        // or flush().
        cacheOLoggers = CacheBuilder.newBuilder()
            .expireAfterAccess(logIntervalMs * 2, TimeUnit.MILLISECONDS)
            .removalListener(new RemovalListener<K, InnerLogger>() {
                @Override
                public void onRemoval(final RemovalNotification<K, InnerLogger> notification) {
                    notification.getValue().logIfNecessary();
                }
            })
            .build(new CacheLoader<K, InnerLogger>() {
                @Override
                public InnerLogger load(final K key) throws Exception {
                    return new InnerLogger();
                }
            });
    }

    /**
     * Helper method to log only the most recent message, and the total count within the 'logIntervalMs'.
     *
     * @param key Key to identify the log statement, using the key's equality contract
     * @param message The full blown message for this log group
     * @param objects The individual objects for each bracket in the group
     */
    public void error(final K key, final String message, final Object... objects) {
        log(key, Level.ERROR, message, objects);
    }

    /**
     * Helper method to log only the most recent message, and the total count within the 'logIntervalMs'.
     *
     * @param key Key to identify the log statement, using the key's equality contract
     * @param message The full blown message for this log group
     * @param objects The individual objects for each bracket in the group
     */
    public void warn(final K key, final String message, final Object... objects) {
        log(key, Level.WARN, message, objects);
    }

    /**
     * Helper method to log only the most recent message, and the total count within the 'logIntervalMs'.
     *
     * @param key Key to identify the log statement, using the key's equality contract
     * @param message The full blown message for this log group
     * @param objects The individual objects for each bracket in the group
     */
    public void info(final K key, final String message, final Object... objects) {
        log(key, Level.INFO, message, objects);
    }

    /**
     * Helper method to log only the most recent message, and the total count within the 'logIntervalMs'.
     *
     * @param key Key to identify the log statement, using the key's equality contract
     * @param logLevel Level to log the message at
     * @param message The full blown message for this log group
     * @param objects The individual objects for each bracket in the group
     */
    private void log(final K key, final Level logLevel, final String message, final Object... objects) {
        // Creates the per-key logger on first use; the key must be non-null and suitable for
        // equals and hashCode.
        cacheOLoggers.getUnchecked(key).log(logLevel, message, objects);
    }

    /**
     * Flushes the cache, forcing any loggers with counts out due to their expiration.
     */
    public void flush() {
        // Runs pending evictions only; keys that have not expired keep their counts.
        cacheOLoggers.cleanUp();
    }

    @VisibleForTesting
    Long getMsgCount(final K key) {
        final InnerLogger inner = cacheOLoggers.getIfPresent(key);
        return inner != null ? inner.count.get() : null;
    }

    @VisibleForTesting
    long getKeyCount() {
        return cacheOLoggers.size();
    }

}
