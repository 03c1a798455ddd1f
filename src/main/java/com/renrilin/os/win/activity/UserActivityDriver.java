package com.renrilin.os.win.activity;

import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.os.CPNative;

public class UserActivityDriver implements IUserActivityDriver {

    private final CPNative nativeHelper;

    /**
     * Starts at construction time so a new driver does not report the user as long idle.
     */
    private long lastActivityTimeInMs = System.currentTimeMillis();

    public UserActivityDriver() {
        nativeHelper = new CPNative();
    }

    public long getLastActivityTimeInMs() {
        // Each poll while the user is active refreshes the timestamp; while idle the last active
        // time is returned unchanged.
        if (checkIsActive()) lastActivityTimeInMs = System.currentTimeMillis();
        return lastActivityTimeInMs;
    }

    /**
     * Checks to see if user has been active.
     *
     * @return true if the user is not idle.
     */
    protected boolean checkIsActive() {
        if (nativeHelper != null) {
            return !nativeHelper.isIdle();
        }
        // Without a native helper the user is treated as always active.
        return true;
    }

}
