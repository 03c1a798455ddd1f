/*
 * Wraps a Jetty WebSocket connection as an HTTP UI session whose outgoing messages go through a
 * WebSocketEventSender and are typed as IWebSocketEventMessage. It also tracks an optional auth
 * token. Setting the token registers this session with the token authorizer as a removal listener.
 * Either that callback or close() clears the token and unregisters the listener.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.AuthTokenStore;
import com.ixlatra.service.ui.http.HttpSession;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.message.IWebSocketEventMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ui.UISession;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.websocket.api.Session;

public class WebSocketEventSession extends HttpSession
        implements AuthTokenStore.IAuthTokenRemovedListener {

    private static final Logger log = LoggerFactory.getLogger(WebSocketEventSession.class, "WS:: ");

    private final Session session;
    private final HttpTokenAuthorizer tokenAuthorizer;
    /**
     * A null value means unauthenticated, which is what isAuthenticated tests.
     */
    private AtomicReference<AuthTokenStore.AuthToken> authToken = new AtomicReference<AuthTokenStore.AuthToken>(null);

    public WebSocketEventSession(Session session, HttpTokenAuthorizer tokenAuthorizer, boolean remoteUI, UIController ui) {
        super(remoteUI, new WebSocketEventSender(session.getRemote(), ui));
        // Records IWebSocketEventMessage under MESSAGE_TYPE_KEY as the message type for this
        // session.
        put(UISession.Property.MESSAGE_TYPE_KEY, IWebSocketEventMessage.class);
        this.session = session;
        this.tokenAuthorizer = tokenAuthorizer;
    }

    @Override
    public void close() {
        super.close();
        // The socket is closed only if it is still open, so a close after the remote side has
        // already disconnected does not close it again.
        if (session.isOpen()) {
            session.close();
        }
        deauthenticate();
        log.debug("Session closed");
    }

    public void setAuthenticated(AuthTokenStore.AuthToken token) {
        authToken.set(token);
        // This registration is what lets the authorizer call onRemoved for this token later.
        tokenAuthorizer.registerAuthTokenRemovedListener(token, this);
        log.debug("Session authenticated");
    }

    public boolean isAuthenticated() {
        return authToken.get() != null;
    }

    public AuthTokenStore.AuthToken getAuthToken() {
        return authToken.get();
    }

    @Override
    public void onRemoved() {
        deauthenticate();
    }

    private void deauthenticate() {
        AuthTokenStore.AuthToken token = authToken.get();
        // The null check means repeated calls do nothing after the first, for example close()
        // after onRemoved.
        if (token != null) {
            log.debug("Session deauthenticated");
            // The listener is unregistered while the token is still known, and only then is the
            // reference cleared.
            tokenAuthorizer.unregisterAuthTokenRemovedListener(token);
            authToken.set(null);
        }
    }

}
