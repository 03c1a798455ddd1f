package com.ixlatra.common.alert;

import java.io.Serializable;

public interface IAlert extends Serializable {

    /**
     * Bit values meant to be combined with OR or addition; NONE matches nothing in isAnyFlags.
     */
    public interface Flag {
        int NONE = 0;
        int DESKTOP_NOTIFICATION = 0x000001;
        int WARNING = 0x000002;
    }

    /**
     * Identifies the alert, so that an updated copy of an alert already in the store can be told apart from a
     * different alert.
     */
    String getGuid();

    /**
     * Get the time in millis when this alert expires.
     */
    long getExpiration();

    boolean isExpired();

    String getHistoryMessage();

    Object[] getHistoryMessageObjects();

    boolean isFlags(int flags);

    boolean isAnyFlags(int flags);

}
