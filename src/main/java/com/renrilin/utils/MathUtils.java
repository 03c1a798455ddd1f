package com.renrilin.utils;

/**
 * Ratios, rates and durations that treat a zero divisor as "nothing yet" and give 0.
 */
public class MathUtils {

    /**
     * top / bottom, or 0 when bottom is 0.
     */
    public static double getRatio(double top, double bottom) {
        return bottom == 0 ? 0 : top / bottom;
    }

    /**
     * The rate per second of an amount done in the given milliseconds: 10 items in 5000 ms is 2.
     */
    public static double getRate(double amount, double millis) {
        return millis <= 0 ? 0 : amount * 1000 / millis;
    }

    /**
     * The seconds needed for an amount at a rate per second: 150 items at 2 a second is 75.
     */
    public static double getDuration(double amount, double ratePerSecond) {
        return ratePerSecond <= 0 ? 0 : amount / ratePerSecond;
    }
}
