package com.ixlatra.service.ui.http;

import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.Session;

/**
 * Session of a UI that talks to the service over HTTP, locally or from another machine.
 */
public class HttpSession extends Session {

    private final boolean remoteUI;

    public HttpSession(boolean remoteUI, IMessageSender sender) {
        super(sender);
        this.remoteUI = remoteUI;
    }

    public boolean isRemoteUI() {
        return remoteUI;
    }
}
