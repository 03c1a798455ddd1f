/*
 * Response with no fields of its own; its remote id is its serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

public class CPCResetBackupCodeResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = -7047958691617266775L;

    public long getRemoteId() {
        return CPCResetBackupCodeResponseMessage.serialVersionUID;
    }
}
