/*
 * Gives every connection a new handler that holds its own state, while the UIController, token
 * authorizer and WebSocketEventController passed in are shared by all of them. Only the remote-UI
 * flag differs per connection: it is read from each upgrade request's underlying
 * HttpServletRequest through AHttpHandler.isRemoteUISession.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.AHttpHandler;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

/**
 * Creates the WebSocket handler instances for each websocket connection.
 */
public class WebSocketEventCreator implements WebSocketCreator {

    private final UIController ui;
    private final HttpTokenAuthorizer httpTokenAuthorizer;
    private final WebSocketEventController wsController;

    public WebSocketEventCreator(UIController ui, HttpTokenAuthorizer httpTokenAuthorizer, WebSocketEventController wsController) {
        this.ui = ui;
        this.httpTokenAuthorizer = httpTokenAuthorizer;
        this.wsController = wsController;
    }

    @Override
    public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
        final HttpServletRequest httpRequest = req.getHttpServletRequest();
        // The flag is fixed at upgrade time and passed on to the handler, which hands it to its
        // WebSocketEventSession on connect.
        boolean remoteUI = AHttpHandler.isRemoteUISession(httpRequest);
        return new WebSocketEventHandler(ui, httpTokenAuthorizer, wsController, remoteUI);
    }
}
