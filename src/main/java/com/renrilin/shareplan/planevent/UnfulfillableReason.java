/*
 * Lists why a plan event cannot be fulfilled, each reason with a fixed integer code from 1 to 6
 * that getValue returns and valueOf(int) maps back.
 */
package com.renrilin.shareplan.planevent;

/**
 * Contains the reasons for why a plan event might be unfulfillable.
 */
public enum UnfulfillableReason {
    PATH_CHAR(1),
    FILE_NAME(2),
    FILE_TOO_LARGE(3),
    TOO_MANY_RETRIES(4),
    PENDING_DEPENDENCY(5),
    BUNDLE_FILE(6)
    ;

    private final int value;
    UnfulfillableReason(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String) by code, checked one constant at a time.
     */
    public static UnfulfillableReason valueOf(int value) {
        if (value == PATH_CHAR.value) {
            return PATH_CHAR;
        } else if (value == FILE_NAME.value) {
            return FILE_NAME;
        } else if (value == FILE_TOO_LARGE.value) {
            return FILE_TOO_LARGE;
        } else if (value == TOO_MANY_RETRIES.value) {
            return TOO_MANY_RETRIES;
        } else if (value == PENDING_DEPENDENCY.value) {
            return PENDING_DEPENDENCY;
        } else if (value == BUNDLE_FILE.value) {
            return BUNDLE_FILE;
        }
        // Any code outside 1 to 6, such as 0 or 7, throws.
        throw new IllegalArgumentException("Unknown enum value mapping. value=" + value);
    }
}
