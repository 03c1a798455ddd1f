/*
 * Requests a summary of backup statistics with an empty payload, and declares
 * BackupStatsSummaryMessage as the reply type.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

/**
 * Links this request to its reply message class.
 */
@ResponseType(BackupStatsSummaryMessage.class)
public class GetBackupStatsSummaryMessage extends JsonEmptyMessage implements IServiceMessage, ITrayMessage, IHttpMessage,
        IHttpNoAuthLegacyMessage {

    static private final long serialVersionUID = 5263116091352834021L;

    public GetBackupStatsSummaryMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
