/*
 * HTTP message whose string value is the id of the alert to remove. The annotations give it an
 * empty response type list and AlertRemoveRequestMessageHandler as its handler, and getId returns
 * the stored value.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.ui.http.messageHandler.AlertRemoveRequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.RequestMessageHandler;

@ResponseType(value = {})
@RequestMessageHandler(AlertRemoveRequestMessageHandler.class)
public class AlertRemoveMessage extends JsonStringMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = -3023259131353128900L;

    public AlertRemoveMessage() {
        super();
    }

    public AlertRemoveMessage(String id) {
        super(id);
    }

    @Override
    public long getRemoteId() {
        return -3023259131353128900L;
    }

    public String getId() {
        return getValue();
    }
}
