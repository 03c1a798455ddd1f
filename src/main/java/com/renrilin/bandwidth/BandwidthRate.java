/*
 * Immutable bandwidth rate stored as whole bytes per second, with factories that convert from
 * bits, kilo and mega units and getters that convert back. Kilo and mega use 1024 and 1048576, and
 * a rate of zero means unlimited. Because the constructor clamps negative input to zero, equality,
 * hashing and the unlimited check all compare only the stored byte count.
 */
package com.renrilin.bandwidth;

import com.renrilin.utils.Formatter;

public class BandwidthRate {
    public static final long UNLIMITED = 0;

    private final long bytesPerSecond;

    private BandwidthRate(long bytesPerSecond) {
        // Any negative input collapses to UNLIMITED, so a rate of -5 is treated as no limit rather
        // than rejected.
        this.bytesPerSecond = bytesPerSecond < UNLIMITED ? UNLIMITED : bytesPerSecond;
    }

    public static BandwidthRate inBitsPerSecond(long bitsPerSecond) {
        // Integer division truncates: 12 bits per second becomes 1 byte per second, and anything
        // under 8 becomes 0, which means unlimited.
        return new BandwidthRate(bitsPerSecond / 8);
    }

    public static BandwidthRate inBytesPerSecond(long bytesPerSecond) {
        return new BandwidthRate(bytesPerSecond);
    }

    public static BandwidthRate inKiloBytesPerSecond(float kilobytesPerSecond) {
        // The cast truncates the float product, so 0.5 KB/s gives 512 bytes and 0.0001 KB/s gives
        // 0, which means unlimited.
        return new BandwidthRate((long) ((kilobytesPerSecond) * 1024.0F));
    }

    public static BandwidthRate inKiloBitsPerSecond(float kilobitsPerSecond) {
        // Example: 100 kbit/s becomes 100 / 8 = 12.5, then 12.5 * 1024 = 12800 bytes per second.
        return new BandwidthRate((long) ((kilobitsPerSecond / 8.0F) * 1024.0F));
    }

    public static BandwidthRate inMegaBitsPerSecond(float megabitsPerSecond) {
        // Example: 1 Mbit/s becomes 0.125 * 1048576 = 131072 bytes per second.
        return new BandwidthRate((long) ((megabitsPerSecond / 8.0F) * 1048576.0F));
    }

    public static BandwidthRate inMegaBytesPerSecond(float megabytesPerSecond) {
        return new BandwidthRate((long) ((megabytesPerSecond) * 1048576.0F));
    }

    public static BandwidthRate unlimited() {
        return new BandwidthRate(BandwidthRate.UNLIMITED);
    }

    public boolean isUnlimited() {
        return bytesPerSecond == UNLIMITED;
    }

    public long asBytesPerSecond() {
        return bytesPerSecond;
    }

    public long asBitsPerSecond() {
        return bytesPerSecond * 8;
    }

    public float asKiloBytesPerSecond() {
        return bytesPerSecond / 1024.0F;
    }

    public float asKiloBitsPerSecond() {
        return asBitsPerSecond() / 1024.0F;
    }

    public float asMegaBytesPerSecond() {
        return bytesPerSecond / 1048576.0F;
    }

    public float asMegaBitsPerSecond() {
        return asBitsPerSecond() / 1048576.0F;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BandwidthRate that = (BandwidthRate) o;

        return bytesPerSecond == that.bytesPerSecond;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits together, the same scheme Long.hashCode uses, so rates
        // that are equal hash the same.
        return (int) (bytesPerSecond ^ (bytesPerSecond >>> 32));
    }

    @Override
    public String toString() {
        // Zero is reported by name here instead of being passed to the formatter as a size.
        if (isUnlimited()) {
            return "unlimited";
        }
        String rate = Formatter.getSizeStringAsBits(asBytesPerSecond(), com.renrilin.io.Byte.Type.Decimal, false);

        return rate;
    }
}
