/*
 * Request with no body for the history log, answered with GetHistoryLogResponseMessage; its toJson
 * returns null and getRemoteId returns its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.message.EmptyMessage;

@ResponseType(GetHistoryLogResponseMessage.class)
public class GetHistoryLogMessage extends EmptyMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = -2236580086698042555L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toJson() {
        return null;
    }
}
