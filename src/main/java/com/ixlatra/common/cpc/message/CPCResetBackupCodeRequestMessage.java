/*
 * Requests a backup-code reset; the message has no payload of its own.
 */
package com.ixlatra.common.cpc.message;

public class CPCResetBackupCodeRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -6615436803729214374L;

    public CPCResetBackupCodeRequestMessage() {
    }

    /**
     * The body is empty, so neither fields of this class nor inherited state are copied from o.
     */
    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
