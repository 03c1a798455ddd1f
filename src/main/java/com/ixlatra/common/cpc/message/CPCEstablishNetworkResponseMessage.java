/*
 * Response message with no fields, whose remote id is its serialVersionUID constant.
 */
package com.ixlatra.common.cpc.message;

public class CPCEstablishNetworkResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -5476958924859562176L;

    public CPCEstablishNetworkResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
