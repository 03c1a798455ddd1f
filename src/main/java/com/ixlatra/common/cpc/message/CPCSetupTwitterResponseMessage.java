/*
 * Response to a Twitter setup request that adds nothing beyond inherited response state and a
 * per-class remote id.
 */
package com.ixlatra.common.cpc.message;

public class CPCSetupTwitterResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -923876090957172205L;

    @Override
    public long getRemoteId() {
        return CPCSetupTwitterResponseMessage.serialVersionUID;
    }
}
