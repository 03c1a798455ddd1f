package com.ixlatra.common.cpc.message;

/**
 * Asks the authority for a key that signs the user in to the website; answered with a
 * CPCWebLoginKeyResponseMessage. Carries no payload.
 */
public class CPCWebLoginKeyRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1927503454538439676L;

    public CPCWebLoginKeyRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
