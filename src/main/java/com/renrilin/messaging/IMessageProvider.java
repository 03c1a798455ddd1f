package com.renrilin.messaging;

import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.security.IPeerIdentityHandshakeProvider;
import com.renrilin.messaging.security.ISecurityProvider;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Map;

public interface IMessageProvider {
    /**
     * Used to start network service
     */
    void start();

    /**
     * Used to stop all listeners & connections
     */
    void stop();

    /**
     * Used server side to bind to a local location to open server connection
     * 
     * @param local
     */
    void listen(ISessionListener sessionListener, ILocation local) throws IOException;

    /**
     * Returns Object rather than Session; the overloads below add connection options and then an
     * explicit local location.
     */
    Object openRemoteSession(ISessionListener sessionListener, ILocation remote) throws IOException;

    Object openRemoteSession(ISessionListener sessionListener, ILocation remote, final Map<Object, Object> options)
            throws IOException;

    /**
     * The local location lets the caller choose the outgoing endpoint instead of leaving it unset.
     */
    Object openRemoteSession(ISessionListener sessionListener, ILocation remote, final ILocation local,
            final Map<Object, Object> options) throws IOException;

    /**
     * Closing the local location stops listeners and closes all sessions associated with it.
     * 
     * @param local
     */
    void closeLocal(ILocation local);

    /**
     * Stop the read/write channel and remove the session all together.
     * 
     * @param session
     */
    void removeSession(Session session);

    /**
     * Close the session's read/write channel, and send out end session messages to both ends as well as notify any
     * listeners of their local location that they session was closed. This does not remove the session.
     * 
     * @param session
     */
    void closeSession(Session session);

    ISecurityProvider getSecurityProvider();

    /**
     * Security being enabled and public-key security being required are reported separately.
     */
    boolean isSecurityEnabled();

    boolean isPublicKeySecurityRequired();

    void setKeyPair(KeyPair keyPair);

    /**
     * Identity handshake is reported apart from security; its provider comes from
     * getIdentityHandshakeProvider.
     */
    boolean isIdentityHandshakeEnabled();

    IPeerIdentityHandshakeProvider getIdentityHandshakeProvider();

    /**
     * Looks up the listener registered for the given peer layer.
     */
    ISessionListener getSessionListener(PeerLayer type);

    /**
     * Name of this message provider
     */
    String getName();
}
