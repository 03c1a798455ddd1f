/*
 * Caches the value from the subclass's load on the first get, using double-checked locking on a
 * volatile field. invalidate clears the cache so that the next get loads again.
 */
package com.ixlatra.service.util;

public abstract class LazyParam<T> {

    private volatile T param = null;

    public LazyParam() {
    }

    public T get() {
        if (param == null) {
            synchronized (this) {
                if (param == null) {
                    // A null result is not cached, so load runs again on every later get.
                    param = load();
                }
            }
        }
        return param;
    }

    protected abstract T load();

    public synchronized void invalidate() {
        param = null;
    }
}
