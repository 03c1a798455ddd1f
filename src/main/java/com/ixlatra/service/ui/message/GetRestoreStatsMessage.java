/*
 * Request for restore statistics between a source id and a target id, answered with
 * RestoreStatsMessage and marked with the legacy no-auth interface.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(RestoreStatsMessage.class)
public class GetRestoreStatsMessage extends BackupMessage implements IHttpMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 4220826575386134111L;

    public GetRestoreStatsMessage() {
    }

    public GetRestoreStatsMessage(final long sourceId, final long targetId) {
        super(sourceId, targetId, false);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
