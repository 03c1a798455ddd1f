package com.ixlatra.common.alert;

/**
 * Classed used to notify the Client about a "first time" process.
 * 
 *         The GUID is always GUID so they are always added as the same instance and replace whatever else is stored.
 */
public class HelpWelcomeAlert extends AbstractAlert {
    private static final long serialVersionUID = 3387584364356976616L;
    public static final String GUID = HelpWelcomeAlert.class.getName();

    /**
     * Never expires and sets no flags; repeated instances share one GUID and replace each other.
     */
    public HelpWelcomeAlert() {
        super(Long.MAX_VALUE, IAlert.Flag.NONE);
    }

    @Override
    public String getHistoryMessage() {
        // History key is "IAlert.HelpWelcomeAlert", with no arguments.
        return IAlert.class.getSimpleName() + '.' + getClass().getSimpleName();
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

}
