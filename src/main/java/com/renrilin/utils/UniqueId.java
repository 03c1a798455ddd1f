package com.renrilin.utils;

import com.renrilin.crypto.SecureRandomUtil;

/**
 * Builds longs from a 10 ms tick count in the high bits and a per-process 24-bit random value in
 * the low bits.
 */
public class UniqueId {

    /**
     * Masked to 24 bits so it fits exactly under the shifted tick count.
     */
    private static final int entropy = SecureRandomUtil.getNewInstance().nextInt() & 0x00FFFFFF;
    private static final long BASE_TIME = 1020747600139l;
    private static final long MIN_TIME = 1080453600000l;    // 3/28/2004

    private static final Object[] lastTimeMonitor = new Object[0];
    private static long lastTime;


    /**
     * Generates an id from the current time (in units of 10 ms since BASE_TIME) shifted left 24 bits and combined
     * with a per-process random entropy value. Ids are monotonically increasing within this process.
     *
     * @return a unique id, as long as System.currentTimeMillis is mostly clusterwide unique and monotonically increasing
     */
    public static final long generateId() {
        long current = System.currentTimeMillis();
        // A clock earlier than MIN_TIME is replaced by MIN_TIME plus a random offset of under
        // Short.MAX_VALUE ms.
        if (current < MIN_TIME) {
            current = MIN_TIME
                    + SecureRandomUtil.getNewInstance().nextInt(Short.MAX_VALUE);
        }
        long now = ((current - BASE_TIME) / 10);
        long createTime;
        synchronized (lastTimeMonitor) {
            // If the clock has not advanced a full tick or went backwards, the counter is bumped
            // instead, so ids from this process strictly increase.
            if (lastTime < now) {
                lastTime = now;
            } else {
                lastTime++;
            }
            createTime = lastTime;
        }
        // The tick count occupies bits 24 and up; ticks past 2^39 would spill into the sign bit.
        return ((createTime << 24) | entropy);
    }
}
