package com.ixlatra.common.alert;

/**
 * Classed used to notify the Client about a "first time" process.
 * 
 *         The GUID is always GUID so they are always added as the same instance and replace whatever else is stored.
 */
public class HelpIntroAlert extends AbstractAlert {
    private static final long serialVersionUID = -740724225019441478L;
    public static final String GUID = HelpIntroAlert.class.getName();

    /**
     * Never expires and sets no flags; repeated instances share one GUID and replace each other.
     */
    public HelpIntroAlert() {
        super(Long.MAX_VALUE, IAlert.Flag.NONE);
    }

    @Override
    public String getHistoryMessage() {
        // History key is "IAlert.HelpIntroAlert", with no arguments.
        return IAlert.class.getSimpleName() + '.' + getClass().getSimpleName();
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

}
