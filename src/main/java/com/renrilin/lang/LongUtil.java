package com.renrilin.lang;

/**
 * Converts timestamps to ages relative to the writer's clock and back relative to the reader's,
 * so two machines with different clocks agree on how long ago something happened. Unset
 * timestamps (0 or less) are carried through unchanged, mapped into the far negative range that
 * no real age reaches.
 */
public class LongUtil {

    private static final long UNSET_BASE = Long.MIN_VALUE;

    public static long toAge(long now, long timestamp) {
        return timestamp > 0 ? now - timestamp : UNSET_BASE - timestamp;
    }

    public static long fromAge(long now, long age) {
        return age < UNSET_BASE / 2 ? UNSET_BASE - age : now - age;
    }
}
