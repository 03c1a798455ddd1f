package com.renrilin.backup.save;

import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;

import java.io.Serializable;

/**
 * Keeps track of the duration in milliseconds of an event (start to finish)
 * and the number of bytes associated with the event.
 * Also offers {@link #getRate()} to get the bytes/second for the event.
 *
 */
public final class Duration implements Serializable {

    private static final long serialVersionUID = -1033919848985250152L;

    private long time;
    private long bytes;


    /**
     * Reset the object to 0 time and 0 bytes.
     */
    public final void reset() {
        time = 0;
        bytes = 0;
    }

    /**
     * @return the number of milliseconds for the event.
     */
    public final long getTime() {
        return time;
    }

    /**
     * Add time to the elapsed time.
     * @param time the number of milliseconds to add (can be negative to decrement) to the elapsed time.
     */
    public final void addTime(long time) {
        this.time += time;
    }

    /**
     * @return bytes associated with this event
     */
    public final long getBytes() {
        return bytes;
    }

    /**
     * Add to the existing bytes for this event.
     * @param bytes the number of bytes to add (can be negative to decrement).
     */
    public final void addBytes(long bytes) {
        this.bytes += bytes;
    }

    /**
     * Adds to both the existing time and bytes for this event.
     * @param time the number of milliseconds to add (can be negative to decrement) to the elapsed time.
     * @param bytes the number of bytes to add (can be negative to decrement).
     */
    public final void addTimeAndBytes(long time, long bytes) {
        this.time += time;
        this.bytes += bytes;
    }

    /**
     * @return the rate of bytes/second for this event.
     */
    public final double getRate() {
        return MathUtils.getRate(bytes, time);
    }

    @Override
    public final String toString() {
        return time + " ms; " + Formatter.getSizeString(bytes, com.renrilin.io.Byte.Type.Decimal, true) + " ("
                + Formatter.getSizeStringAsBits((long) getRate(), com.renrilin.io.Byte.Type.Decimal, true) + "ps)";
    }

}
