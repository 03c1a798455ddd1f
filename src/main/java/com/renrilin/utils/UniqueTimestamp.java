package com.renrilin.utils;

/**
 * Hands out the current time in milliseconds, moved forward where needed so that no two calls on
 * the same instance get the same value.
 */
public class UniqueTimestamp {

    private long last;

    public synchronized long getNextTimestamp() {
        long now = Time.getNowInMillis();
        this.last = now > this.last ? now : this.last + 1;
        return this.last;
    }
}
