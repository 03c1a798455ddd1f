/*
 * Wraps another session listener. On creation it turns on proto mover headers, unless the property
 * is false, and attaches the known RemotePeer before delegating. The ready and ended callbacks are
 * passed straight through.
 */
package com.renrilin.messaging.peer;

import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.utils.SystemProperties;

/**
 * Set additional parameters on the session if necessary before allowing the listener to process.
 *
 */
public class DirectRemotePeerSessionListener implements ISessionListener {

    private final ISessionListener listener;
    private final RemotePeer peer;

    public DirectRemotePeerSessionListener(ISessionListener listener, RemotePeer peer) {
        this.listener = listener;
        this.peer = peer;
    }

    @Override
    public void sessionCreated(Session s) {
        // The property defaults to true; when it is false the session's header setting is left
        // unchanged.
        boolean useProtos = SystemProperties.getOptionalBoolean("c42.useProtosForDirectMessaging", true);
        if (useProtos) {
            s.setUsingProtoMoverHeaders(true);
        }
        // Attaching the peer before the delegate runs lets identify find a direct peer through
        // getRemotePeer.
        s.setRemotePeer(peer);
        listener.sessionCreated(s);
    }

    @Override
    public void sessionReady(Session session) {
        listener.sessionReady(session);
    }

    @Override
    public void sessionEnded(Session session) {
        listener.sessionEnded(session);
    }
}
