package com.renrilin.jna.types;

/**
 * Soft and hard value of a resource limit, as returned by getrlimit.
 */
public class Rlimit {

    private final long cur;

    private final long max;

    public Rlimit(long cur, long max) {
        this.cur = cur;
        this.max = max;
    }

    @Override
    public String toString() {
        return "Rlimit [cur=" + cur + ", max=" + max + "]";
    }
}
