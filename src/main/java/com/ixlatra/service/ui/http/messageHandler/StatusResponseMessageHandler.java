/*
 * Copies the session's remote-UI flag into a status response.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpSession;
import com.ixlatra.service.ui.message.IHttpMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.renrilin.messaging.IMessage;

public class StatusResponseMessageHandler extends AResponseMessageHandler {

    public StatusResponseMessageHandler(final CPService app) {
        super(app);
    }

    @Override
    public void handle(final IMessage request, final IHttpMessage response) {
        final HttpSession session = (HttpSession) request.getSession();
        // Without an HttpSession on the request, the response is left as it is, and its remote-UI
        // field keeps whatever value it already had.
        if (session != null) {
            final StatusResponseMessage responseMessage = (StatusResponseMessage) response;
            responseMessage.setRemoteUI(session.isRemoteUI());
        }
    }
}
