package com.renrilin.backup;

/**
 * Possible states of the system. Can we back up? yes, this is NONE; otherwise we need to wait.
 */
public enum BackupStopCode {
    /**
     * Only NONE counts as complete; every other value means backup must wait.
     */
    NONE,
    NORMAL,
    USING_ANOTHER,
    NOT_USING,
    PAUSED,
    VALIDATION_NEEDED,
    VALIDATING,
    RESTORING,
    DISABLED,
    DISCONNECT,
    STALLED,
    CLEAR_FILE_TODOS,
    TARGET_NOT_READY,
    TARGET_OUT_OF_SPACE,
    CLOSED,
    BUSY,
    BATTERY;

    public boolean isComplete() {
        return equals(NONE);
    }

}
