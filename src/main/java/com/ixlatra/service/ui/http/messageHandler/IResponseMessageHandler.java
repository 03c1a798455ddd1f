/*
 * Contract for handlers that post-process a response message using its originating request, and
 * may reject it with an HttpHandlerException.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.messaging.IMessage;

public interface IResponseMessageHandler {
    void handle(IMessage request, IHttpMessage response) throws HttpHandlerException;
}
