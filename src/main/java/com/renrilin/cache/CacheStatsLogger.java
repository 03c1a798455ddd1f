/*
 * Throttles logging of Guava cache statistics. Each call to logStatsIfNecessary compares the time
 * since the last log with the interval; once that is exceeded, it writes one info line of counts,
 * rates, load time and evictions and restarts the interval. Nothing is logged before the first
 * interval after construction has passed.
 */
package com.renrilin.cache;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

/**
 * A low tech mechanism for emitting cache stats to the log at most once per time interval.
 *
 */
class CacheStatsLogger {

    private static final Logger log = LoggerFactory.getLogger( CacheStatsLogger.class );
    /**
     * Renders rates with four decimals; a hit rate of 0.5 prints as 0.5000.
     */
    private final static DecimalFormat fourDecimals = new DecimalFormat( "0.0000" );

    private final String cacheName;
    private final Cache<? extends Object, ? extends Object> cache;
    private final long logIntervalMS;

    private long lastLogTimeMS;


    public CacheStatsLogger( String cacheName, Cache<? extends Object, ? extends Object> cache, long logIntervalMS ) {
        this.cacheName = cacheName;
        this.cache = cache;
        this.logIntervalMS = logIntervalMS;

        // Starting the clock at construction means the first log comes one full interval after
        // creation.
        lastLogTimeMS = Time.getNowInMillis();
    }


    /**
     * The check is strictly greater, so with a 60000 ms interval a call exactly 60000 ms after the
     * last log does not log. synchronized keeps concurrent callers from both logging in the same
     * interval. The timestamp is taken after logging, so the next interval counts from then.
     */
    public synchronized void logStatsIfNecessary() {
        long elapsedMS = Time.getNowInMillis() - lastLogTimeMS;
        if( elapsedMS > logIntervalMS ) {
            log.info( cacheName + ":: " + customCacheStatsToString( cache.stats() ) );
            lastLogTimeMS = Time.getNowInMillis();
        }
    }

    /**
     * Custom implementation of com.google.common.cache.CacheStats.toString().
     * Formats the hit, miss and load exception rates to four decimals.
     */
    private String customCacheStatsToString( CacheStats cacheStats ) {
        // totalLoadTime comes in nanoseconds and is truncated to whole milliseconds, so 2,500,000
        // ns prints as 2ms.
        return new StringBuilder()
                .append( "Stats=[" )
                .append( "hitCount=" ).append( cacheStats.hitCount() ).append( ", " )
                .append( "hitRate=" ).append( fourDecimals.format( cacheStats.hitRate() ) ).append( ", " )
                .append( "missCount=" ).append( cacheStats.missCount() ).append( ", " )
                .append( "missRate=" ).append( fourDecimals.format( cacheStats.missRate() ) ).append( ", " )
                .append( "loadCount=" ).append( cacheStats.loadCount() ).append( ", " )
                .append( "loadSuccessCount=" ).append( cacheStats.loadSuccessCount() ).append( ", " )
                .append( "loadExceptionCount=" ).append( cacheStats.loadExceptionCount() ).append( ", " )
                .append( "loadExceptionRate=" )
                .append( fourDecimals.format( cacheStats.loadExceptionRate() ) ).append( ", " )
                .append( "totalLoadTime=" )
                .append( TimeUnit.NANOSECONDS.toMillis( cacheStats.totalLoadTime() ) ).append( "ms" ).append( ", " )
                .append( "evictionCount=" ).append( cacheStats.evictionCount() )
                .append( "]" ).toString();
    }

    /**
     * Package-level read of the last log time.
     */
    long getLastLogTimeMS() {
        return lastLogTimeMS;
    }

}
