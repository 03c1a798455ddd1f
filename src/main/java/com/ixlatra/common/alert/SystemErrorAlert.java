/*
 * An alert with both the desktop-notification and warning bits, and a deadline 86,400,000 ms after
 * construction. Its guid is the class name, which equals GUID.
 */
package com.ixlatra.common.alert;

public class SystemErrorAlert extends AbstractAlert {
    private static final long serialVersionUID = 1386716642775513539L;
    public static final String GUID = SystemErrorAlert.class.getName();

    // Expires after one day
    public SystemErrorAlert() {
        // Adding 1 and 2 gives the same result as OR-ing them because the bits don't overlap, so
        // the flags are 3 and isFlags succeeds for either bit.
        super(System.currentTimeMillis() + 86400000L, IAlert.Flag.DESKTOP_NOTIFICATION + IAlert.Flag.WARNING);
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
