/*
 * Field-less request: fromObject copies nothing and the message is told apart only by its remote
 * id.
 */
package com.ixlatra.common.cpc.message;

public class CPCUserComputerUsagesRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -6426840641588726325L;

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
