/*
 * Jetty-annotated endpoint for one WebSocket connection. onConnect wraps the Jetty session in a
 * WebSocketEventSession and registers it with the UIController. Each text message is then passed,
 * along with that session, to the shared WebSocketEventController. A close or an error closes the
 * session and unregisters it. onMessage relies on onConnect having run first, because the session
 * field is only set there.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class WebSocketEventHandler {
    private static final Logger log = LoggerFactory.getLogger(WebSocketEventHandler.class, "WS:: ");

    private final UIController ui;
    private final HttpTokenAuthorizer tokenAuthorizer;
    private final boolean remoteUI;
    private final WebSocketEventController wsController;
    private WebSocketEventSession wsEventSession;

    public WebSocketEventHandler(UIController ui, HttpTokenAuthorizer tokenAuthorizer, WebSocketEventController wsController, boolean remoteUI) {
        this.ui = ui;
        this.tokenAuthorizer = tokenAuthorizer;
        this.remoteUI = remoteUI;
        this.wsController = wsController;
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        // The remote-UI flag from the upgrade request reaches the session here, together with the
        // token authorizer and the UIController.
        wsEventSession = new WebSocketEventSession(session, tokenAuthorizer, remoteUI, ui);
        ui.connectHttp(wsEventSession);

        log.debug("connection opened. session={}", session);
    }

    @OnWebSocketMessage
    public void onMessage(String message) {
        wsController.dispatchMessage(message, wsEventSession);
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        log.debug("connection closed. statusCode={}, reason={}", statusCode, reason);
        // The null check covers a close or error that arrives before onConnect has created the
        // session; the session is closed before it is unregistered from the UIController.
        if (wsEventSession != null) {
            wsEventSession.close();
            ui.disconnectHttp(wsEventSession);
        }
    }

    @OnWebSocketError
    public void onError(Session session, Throwable error) {
        log.error("connection errored. session={}", session, error);
        if (wsEventSession != null) {
            wsEventSession.close();
            ui.disconnectHttp(wsEventSession);
        }
    }
}
