/*
 * Reports a last-activity time that is pushed in through the setter instead of being measured; it
 * stays 0 until set.
 */
package com.renrilin.os.win.activity;

import com.renrilin.activity.IUserActivityDriver;

public class TrayUserActivityDriver implements IUserActivityDriver {

    private long userActivity = 0;

    public void setUserActivity(long userActivity) {
        this.userActivity = userActivity;
    }

    public long getLastActivityTimeInMs() {
        return userActivity;
    }

}
