/*
 * Extends Stat with one extra int flags field and hands the other thirteen values straight to the
 * Stat constructor. Its text form wraps Stat's own text and appends the flags.
 */
package com.renrilin.jna.types;

import java.util.Date;

/**
 * Darwin version of Stat. It contains stFlags.
 *
 */
public class DarwinStat extends Stat {
    private final int stFlags;

    public DarwinStat(long stDev, long stIno, long stMode, int stNlink, int stUid, int stGid, long stRdev,
                      long stSize, long stBlksize, long stBlocks, Date stAtime, Date stCtime, Date stMtime, int stFlags) {
        super(stDev, stIno, stMode, stNlink, stUid, stGid, stRdev, stSize, stBlksize, stBlocks, stAtime, stCtime, stMtime);
        this.stFlags = stFlags;
    }

    public int getStFlags() {
        return stFlags;
    }

    @Override
    public String toString() {
        return "DarwinStat [" + super.toString() + ", stFlags=" + stFlags + "]";
    }
}
