package com.renrilin.net;

import com.renrilin.utils.Counter;

/**
 * Counts the bytes read and written, with their rates in bytes per second, and holds the rate limits that apply to
 * them. A limit of 0 means no limit.
 */
public class IOCounter {
    private static final long RATE_INTERVAL = 1000L;
    private static final int NUM_RATES_FOR_AVERAGE = 10;

    private final Counter readCounter = new Counter(RATE_INTERVAL, NUM_RATES_FOR_AVERAGE);
    private final Counter writeCounter = new Counter(RATE_INTERVAL, NUM_RATES_FOR_AVERAGE);
    private volatile long readRateLimit;
    private volatile long writeRateLimit;

    public void addRead(long bytes, long now) {
        readCounter.add(bytes, now);
    }

    public void addWrite(long bytes, long now) {
        writeCounter.add(bytes, now);
    }

    public Counter getReadCounter() {
        return readCounter;
    }

    public Counter getWriteCounter() {
        return writeCounter;
    }

    public long getReadRateLimit() {
        return readRateLimit;
    }

    public long getWriteRateLimit() {
        return writeRateLimit;
    }

    public void setWriteRateLimit(long writeRateLimit) {
        this.writeRateLimit = writeRateLimit;
    }

    @Override
    public String toString() {
        return "IOCounter[read=" + readCounter + ", write=" + writeCounter + ", writeRateLimit=" + writeRateLimit + "]";
    }
}
