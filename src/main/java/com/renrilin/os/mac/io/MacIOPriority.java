package com.renrilin.os.mac.io;

/**
 * Disk i/o policy of the process, with the values of setiopolicy_np.
 */
public enum MacIOPriority {
    IOPOL_DEFAULT(0), IOPOL_NORMAL(1), IOPOL_PASSIVE(2), IOPOL_THROTTLE(3);

    private final int value;

    MacIOPriority(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * @throws IllegalArgumentException for a value with no policy
     */
    public static MacIOPriority fromValue(int value) {
        for (MacIOPriority priority : values()) {
            if (priority.value == value) {
                return priority;
            }
        }
        throw new IllegalArgumentException("Unknown i/o policy: " + value);
    }
}
