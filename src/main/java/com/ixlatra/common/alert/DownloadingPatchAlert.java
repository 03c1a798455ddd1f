package com.ixlatra.common.alert;

/**
 * Classed used to notify the Client that a patch is being downloaded to optional jars on the Service.
 * 
 *         The GUID is always GUID so they are always added as the same instance and replace whatever else is stored.
 */
public class DownloadingPatchAlert extends AbstractAlert {
    private static final long serialVersionUID = 1656780373294482817L;
    public static final String GUID = DownloadingPatchAlert.class.getName();

    /**
     * Never expires and sets no flags; its shared GUID makes each new instance take the place of
     * the last.
     */
    public DownloadingPatchAlert() {
        super(Long.MAX_VALUE, IAlert.Flag.NONE);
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
