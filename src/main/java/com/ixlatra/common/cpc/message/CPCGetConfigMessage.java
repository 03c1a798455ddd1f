/*
 * Request with no fields. fromObject is empty because there is nothing to copy, and the remote id
 * is serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCGetConfigMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 5863167103594839486L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
    }
}
