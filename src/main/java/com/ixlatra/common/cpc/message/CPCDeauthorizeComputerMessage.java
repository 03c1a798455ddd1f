/*
 * Response message with no fields, whose remote id is its serialVersionUID constant.
 */
package com.ixlatra.common.cpc.message;

public class CPCDeauthorizeComputerMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 3734532281543055425L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
