/*
 * Response to a security key type request, with no fields beyond the inherited response state.
 */
package com.ixlatra.common.cpc.message;

public class CPCSecurityKeyTypeResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = -33998416032276325L;

    @Override
    public long getRemoteId() {
        return CPCSecurityKeyTypeResponseMessage.serialVersionUID;
    }

}
