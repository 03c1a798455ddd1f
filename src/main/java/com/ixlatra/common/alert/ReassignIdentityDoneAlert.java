/*
 * An alert with no flags, expiration Long.MAX_VALUE and no history arguments. It has no GUID
 * constant but still uses the class name as its guid by default.
 */
package com.ixlatra.common.alert;

public class ReassignIdentityDoneAlert extends AbstractAlert {
    private static final long serialVersionUID = 644359121291180534L;

    public ReassignIdentityDoneAlert() {
        super(Long.MAX_VALUE, IAlert.Flag.NONE);
    }

    @Override
    public String getHistoryMessage() {
        return IAlert.class.getSimpleName() + getClass().getSimpleName();
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

}
