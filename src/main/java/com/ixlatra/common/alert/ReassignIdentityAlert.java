/*
 * An alert with no flags whose deadline is 7 × 86,400,000 = 604,800,000 ms after construction,
 * read from System.currentTimeMillis. Its guid is the class name, which equals GUID.
 */
package com.ixlatra.common.alert;

public class ReassignIdentityAlert extends AbstractAlert {
    private static final long serialVersionUID = 2027980462131419698L;
    public static final String GUID = ReassignIdentityAlert.class.getName();

    // Expires after one week
    public ReassignIdentityAlert() {
        super(System.currentTimeMillis() + 604800000L, IAlert.Flag.NONE);
    }

    @Override
    public String getHistoryMessage() {
        return null;
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

}
