/*
 * Carries a URL and an available version number, which can be read only through the getters
 * because the history arguments are empty. It sets no flags and uses expiration Long.MAX_VALUE.
 */
package com.ixlatra.common.alert;

/**
 * Class used to notify the Client about the next patch it should apply
 * 
 */
public class UpdateAvailableAlert extends AbstractAlert {
    private static final long serialVersionUID = 7944112912971049067L;

    /**
     * Matches the default guid, so every instance shares one guid, and under the IAlert guid rule
     * a newer instance counts as an updated copy of an older one.
     */
    public static final String GUID = UpdateAvailableAlert.class.getName();

    private final String url;
    private final long availableVersion;

    public UpdateAvailableAlert(final String url, final long availableVersion) {
        super(Long.MAX_VALUE, IAlert.Flag.NONE);
        this.url = url;
        this.availableVersion = availableVersion;
    }

    public String getUrl() {
        return this.url;
    }

    public long getAvailableVersion() {
        return this.availableVersion;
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
