package com.renrilin.utils;

/**
 * Rounding that leaves values which cannot be rounded, NaN and infinities, as they are.
 */
public class RoundSafe {

    /**
     * Rounds to the nearest 1/factor, so a factor of 10 keeps one decimal: round(3.14159, 10) is
     * 3.1.
     */
    public static double round(double value, double factor) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return Math.round(value * factor) / factor;
    }
}
