/*
 * An alert with no flags, expiration Long.MAX_VALUE and no history arguments. It keeps the default
 * guid, the class name, which equals GUID.
 */
package com.ixlatra.common.alert;

public class PatchFailedAlert extends AbstractAlert {
    private static final long serialVersionUID = 7982944334163912677L;
    public static final String GUID = PatchFailedAlert.class.getName();

    public PatchFailedAlert() {
        super(Long.MAX_VALUE, Flag.NONE);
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
