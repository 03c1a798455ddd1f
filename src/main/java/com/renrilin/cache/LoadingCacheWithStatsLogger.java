/*
 * Decorates a Guava LoadingCache. The private constructor builds the real cache from a Builder's
 * settings with stats recording always on. Every LoadingCache method first gives the
 * CacheStatsLogger a chance to log and then forwards to the real cache. Logging therefore happens
 * only as a side effect of cache use, so an idle cache logs nothing. Instances are made through
 * Builder and build().
 */
package com.renrilin.cache;

import com.renrilin.utils.Pair;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * LoadingCache that periodically logs its stats.
 *
 */
public class LoadingCacheWithStatsLogger<K, V> implements LoadingCache<K, V> {

    private final LoadingCache<K, V> loadingCache;
    private final CacheStatsLogger statsLogger;


    private LoadingCacheWithStatsLogger( Builder<K, V> builder ) {
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();

        // Without recordStats the cache reports zero stats, and every logged line would show
        // zeros.
        cacheBuilder.recordStats();

        // Null means no size bound was requested, so the cache is unbounded.
        if( builder.maximumSize != null ) {
            cacheBuilder.maximumSize( builder.maximumSize );
        }

        // Null means entries never expire after a write.
        if( builder.expireAfterWriteDurationAndTimeUnit != null ) {
            Pair<Long, TimeUnit> durationAndTimeUnit = builder.expireAfterWriteDurationAndTimeUnit;
            cacheBuilder.expireAfterWrite( durationAndTimeUnit.getOne(), durationAndTimeUnit.getTwo() );
        }

        // The loader's type parameters fix K and V for the built cache.
        loadingCache = cacheBuilder.build( builder.cacheLoader );

        // The logger reads stats from the inner cache, which records every call forwarded through
        // this wrapper.
        statsLogger = new CacheStatsLogger( builder.cacheName, this.loadingCache, builder.logIntervalMS );
    }


    @Override
    public V getIfPresent( Object key ) {
        statsLogger.logStatsIfNecessary();
        return loadingCache.getIfPresent( key );
    }


    @Override
    public V get( K key, Callable<? extends V> valueLoader ) throws ExecutionException {
        statsLogger.logStatsIfNecessary();
        return loadingCache.get( key, valueLoader );
    }


    @Override
    public ImmutableMap<K, V> getAllPresent( Iterable<?> keys ) {
        statsLogger.logStatsIfNecessary();
        return loadingCache.getAllPresent( keys );
    }


    @Override
    public void put( K key, V value ) {
        statsLogger.logStatsIfNecessary();
        loadingCache.put( key, value );
    }


    @Override
    public void putAll( Map<? extends K, ? extends V> m ) {
        statsLogger.logStatsIfNecessary();
        loadingCache.putAll( m );
    }


    @Override
    public void invalidate( Object key ) {
        statsLogger.logStatsIfNecessary();
        loadingCache.invalidate( key );
    }


    @Override
    public void invalidateAll( Iterable<?> keys ) {
        statsLogger.logStatsIfNecessary();
        loadingCache.invalidateAll( keys );
    }


    @Override
    public void invalidateAll() {
        statsLogger.logStatsIfNecessary();
        loadingCache.invalidateAll();
    }


    @Override
    public long size() {
        statsLogger.logStatsIfNecessary();
        return loadingCache.size();
    }


    /**
     * The throttled log check runs before the snapshot is returned, so a call to stats() can
     * itself emit the log line.
     */
    @Override
    public CacheStats stats() {
        statsLogger.logStatsIfNecessary();
        return loadingCache.stats();
    }


    @Override
    public void cleanUp() {
        statsLogger.logStatsIfNecessary();
        loadingCache.cleanUp();
    }


    @Override
    public V get( K key ) throws ExecutionException {
        statsLogger.logStatsIfNecessary();
        return loadingCache.get( key );
    }


    @Override
    public V getUnchecked( K key ) {
        statsLogger.logStatsIfNecessary();
        return loadingCache.getUnchecked( key );
    }


    @Override
    public ImmutableMap<K, V> getAll( Iterable<? extends K> keys ) throws ExecutionException {
        statsLogger.logStatsIfNecessary();
        return loadingCache.getAll( keys );
    }


    @Override
    public V apply( K key ) {
        statsLogger.logStatsIfNecessary();
        return loadingCache.apply( key );
    }


    @Override
    public void refresh( K key ) {
        statsLogger.logStatsIfNecessary();
        loadingCache.refresh( key );
    }


    /**
     * Operations made through the returned map bypass this wrapper and never trigger the log
     * check.
     */
    @Override
    public ConcurrentMap<K, V> asMap() {
        statsLogger.logStatsIfNecessary();
        return loadingCache.asMap();
    }


    /**
     * The name and loader are required to be non-null. The interval is not checked, and a zero or
     * negative value logs on every call.
     */
    public static class Builder<K, V> {

        private final String cacheName;
        private final CacheLoader<K, V> cacheLoader;
        private final long logIntervalMS;
        private Long maximumSize;
        private Pair<Long, TimeUnit> expireAfterWriteDurationAndTimeUnit;


        public Builder( String cacheName, CacheLoader<K, V> cacheLoader, long logIntervalInMilliseconds ) {
            this.cacheName = Preconditions.checkNotNull( cacheName );
            this.cacheLoader = Preconditions.checkNotNull( cacheLoader );

            this.logIntervalMS = logIntervalInMilliseconds;
        }


        /**
         * The value is not checked here. CacheBuilder.maximumSize rejects a negative size when
         * build() runs.
         */
        public Builder maximumSize( long maximumSize ) {
            this.maximumSize = maximumSize;
            return this;
        }


        /**
         * Only the unit is checked here. The duration reaches CacheBuilder.expireAfterWrite in
         * build(), which rejects negative values; a second call replaces the first.
         */
        public Builder expireAfterWrite( long duration, TimeUnit timeUnit ) {
            Preconditions.checkNotNull( timeUnit );
            Pair<Long, TimeUnit> durationAndTimeUnit = Pair.of( duration, timeUnit );
            expireAfterWriteDurationAndTimeUnit = durationAndTimeUnit;
            return this;
        }


        /**
         * Each call creates a new, independent cache with its own logger and its own statistics.
         */
        public LoadingCacheWithStatsLogger<K, V> build() {
            return new LoadingCacheWithStatsLogger<K, V>( this );
        }
    }

}
