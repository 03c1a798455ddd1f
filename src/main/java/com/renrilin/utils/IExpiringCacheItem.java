package com.renrilin.utils;

/**
 * An item of an {@link ExpiringCache} that is told when it expires.
 */
public interface IExpiringCacheItem {

    void expiredEvent();
}
