package com.ixlatra.common.alert;

/**
 * Classed used to notify the Client that we weren't able to register a folder for Realtime monitoring.
 * 
 *         The GUID is always GUID so they are always added as the same instance and replace whatever else is stored.
 */
public class RealtimeWatcherAlert extends AbstractAlert {
    private static final long serialVersionUID = 6274486233349099586L;
    public static final String GUID = RealtimeWatcherAlert.class.getName();

    private final String osCode;

    /**
     * osCode becomes part of the history key.
     */
    public RealtimeWatcherAlert(String osCode) {
        super(Long.MAX_VALUE, IAlert.Flag.NONE);
        this.osCode = osCode;
    }

    @Override
    public String getHistoryMessage() {
        // Gives e.g. "IAlert.RealtimeWatcherAlert.<osCode>", so each code needs its own message
        // entry.
        return IAlert.class.getSimpleName() + '.' + getClass().getSimpleName() + '.' + osCode;
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

}
