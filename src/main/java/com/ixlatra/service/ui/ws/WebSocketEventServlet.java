/*
 * Jetty servlet that upgrades requests to WebSocket connections. One WebSocketEventController is
 * built in the constructor and shared by every connection. configure installs a
 * WebSocketEventCreator, which builds each WebSocketEventHandler with the shared UIController,
 * authorizer and controller, and registers the handler class with the factory.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class WebSocketEventServlet extends WebSocketServlet {

    private static final long serialVersionUID = -2433120542948034777L;

    private final UIController ui;
    private final HttpTokenAuthorizer httpTokenAuthorizer;
    private final WebSocketEventController wsController;

    public WebSocketEventServlet(UIController ui, HttpTokenAuthorizer httpTokenAuthorizer) {
        this.ui = ui;
        this.httpTokenAuthorizer = httpTokenAuthorizer;
        this.wsController = new WebSocketEventController(httpTokenAuthorizer);
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.setCreator(new WebSocketEventCreator(ui, httpTokenAuthorizer, wsController));
        factory.register(WebSocketEventHandler.class);
    }

}
