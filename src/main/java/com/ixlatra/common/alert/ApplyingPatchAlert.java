package com.ixlatra.common.alert;

/**
 * Classed used to notify the Client that a patch is being applied to optional jars on the Service.
 * 
 *         The GUID is always GUID so they are always added as the same instance and replace whatever else is stored.
 */
public class ApplyingPatchAlert extends AbstractAlert {
    /**
     * Never expires and sets no flags.
     */
    private static final long serialVersionUID = -8086855867648868881L;
    public static final String GUID = ApplyingPatchAlert.class.getName();

    public ApplyingPatchAlert() {
        super(Long.MAX_VALUE, IAlert.Flag.NONE);
    }

    @Override
    public String getHistoryMessage() {
        // History key is "IAlert.ApplyingPatchAlert", with no arguments to fill in.
        return IAlert.class.getSimpleName() + '.' + getClass().getSimpleName();
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return new Object[] {};
    }

}
