/*
 * Raises a desktop-notification alert that lapses 3,600,000 ms after construction. Its guid is the
 * class name, which equals GUID.
 */
package com.ixlatra.common.alert;

import com.renrilin.utils.Time;

public class DuplicateIdentityAlert extends AbstractAlert {
    private static final long serialVersionUID = -2758732303173459294L;
    public static final String GUID = DuplicateIdentityAlert.class.getName();

    // Expires after one hour
    public DuplicateIdentityAlert() {
        // The deadline is fixed when the alert is built, so a deserialized copy keeps its original
        // expiration.
        super(Time.getNowInMillis() + 3600000L, IAlert.Flag.DESKTOP_NOTIFICATION);
    }

    @Override
    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + '.' + getClass().getSimpleName();
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

}
