package com.ixlatra.service.ui.http;

import com.ixlatra.service.ui.message.IHttpMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.ui.UISession;

/**
 * Session of one request to the /v0 message API; it takes the HTTP replies to that request.
 */
public class LegacyHttpSession extends HttpSession {

    public LegacyHttpSession(boolean remoteUI, IMessageSender sender) {
        super(remoteUI, sender);
        put(UISession.Property.MESSAGE_TYPE_KEY, IHttpMessage.class);
    }
}
