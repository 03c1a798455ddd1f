/*
 * Request for the scan statistics of one backup set, answered with ScanStatsMessage and marked
 * with the legacy no-auth interface.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(ScanStatsMessage.class)
public class GetScanStatsMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 2032324441325447873L;

    /**
     * The id is boxed, so it is null when the no-arg constructor builds the message; fromObject
     * copies it from o, and its cast throws ClassCastException for any other type.
     */
    private Long backupSetId;

    public GetScanStatsMessage() {
    }

    public GetScanStatsMessage(final Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public void fromObject(final Object o) {
        GetScanStatsMessage msg = (GetScanStatsMessage) o;
        this.backupSetId = msg.backupSetId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
