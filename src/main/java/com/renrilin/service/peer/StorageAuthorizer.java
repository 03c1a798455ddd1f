/*
 * Runs a two-step handshake with a connected storage peer: a version exchange, then a login.
 * `authorize` starts it, sending a version request if the session has no "PAC.VERSION" entry and a
 * login request otherwise. `sessionStartUp` routes the two response types back to the matching
 * `receiveMessage` overloads, so it must run on a session before any response can be handled. A
 * compatible version response leads on to `login`, and a login response marks the session with
 * "PAC.LOGGED_IN" and posts a `PeerReadyEvent` on the shared event bus.
 */
package com.renrilin.service.peer;

import com.ixlatra.common.CPVersion;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.model.IAuthorityProvider;
import com.ixlatra.service.model.IDataKeyStorage;
import com.ixlatra.service.peer.PeerNetwork;
import com.ixlatra.service.peer.PeerVersionValidator;
import com.renrilin.backup.DataKey;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

public class StorageAuthorizer implements IPeerAgent
{
    private static final Logger log = LoggerFactory.getLogger(StorageAuthorizer.class);

    private final IMessenger messenger;
    private final IDataKeyStorage dataKeyStorage;
    private final IAuthorityProvider authorityProvider;
    private final PeerNetwork peerNetwork;
    private final EventBus eventBus;

    public StorageAuthorizer(final IMessenger messenger, final IDataKeyStorage dataKeyStorage, final IAuthorityProvider authorityProvider, final PeerNetwork peerNetwork, final EventBus eventBus)
    {
        this.messenger = messenger;
        this.dataKeyStorage = dataKeyStorage;
        this.authorityProvider = authorityProvider;
        this.peerNetwork = peerNetwork;
        this.eventBus = eventBus;
    }

    /**
     * Requires a non-null peer with a non-null session, or a Preconditions null-pointer failure is
     * thrown; a peer that is not connected gets an `IllegalStateException`. Nothing is sent in
     * either case.
     */
    public void authorize(RemotePeer peer) throws PeerException
    {
        Preconditions.checkNotNull(peer);
        Preconditions.checkNotNull(peer.getSession());

        if (!peer.isConnected())
            throw new IllegalStateException("Peer must be connected first. " + peer);
        // versions are only exchanged once per session
        if (peer.getSession().get("PAC.VERSION") == null)
            requestVersions(peer);
        else
            login(peer);
    }

    /**
     * Handles the storage peer's answer to the version request. `PeerVersionValidator` decides
     * compatibility from the remote guid, the reported version, the minimum version and the
     * session. A compatible peer is logged into at once.
     */
    public void receiveMessage(ProtoWrapper wrapper, HandshakeMessage.StorageVersionResponse msg)
    {
        boolean compatible = PeerVersionValidator.validate(wrapper.getRemoteGuid(), msg.getVersion(), msg.getMinimumVersion(), wrapper.getSession());

        RemotePeer peer = wrapper.getSession().getRemotePeer();

        if (!compatible)
        {
            if (peer != null)
            {
                log.info("Disconnecting peer running incompatible version, {}", peer);
                // The peer is marked not reconnectable before the disconnect, so an incompatible
                // peer is dropped rather than redialed.
                peer.setReconnectable(false);
                peer.disconnect();
            }
        }
        else
        {
            try
            {
                log.debug("Storage has compatible app version, logging into peer {}", peer);
                login(peer);
            }
            catch (PeerException pex)
            {
                // A failed login send is only logged, and the peer stays connected with no login
                // pending.
                log.error("Storage login attempt failed:", pex);
            }
        }
    }

    /**
     * The fields of the response are not read; its arrival alone counts as a successful login.
     */
    public void receiveMessage(ProtoWrapper wrapper, HandshakeMessage.StorageLoginResponse msg)
    {
        RemotePeer peer = wrapper.getSession().getRemotePeer();
        log.info("Successfully logged into storage peer, {}", peer);

        PeerConnectInfo peerConnectInfo = peerNetwork.getPeerConnectInfo(ComputerGuid.of(peer.getGuid()));

        // The session flag is set before the event is posted, so subscribers that check the
        // session already see the peer as logged in.
        peer.getSession().put("PAC.LOGGED_IN", Boolean.TRUE);
        eventBus.post(new PeerReadyEvent(peer, peerConnectInfo));
    }

    /**
     * Sends this side's current and minimum version, addressed by the peer's computer guid; the
     * reply comes back through the `StorageVersionResponse` handler.
     */
    private void requestVersions(RemotePeer peer) throws PeerException
    {
        Message request = HandshakeMessage.StorageVersionRequest.newBuilder().setVersion(CPVersion.getVersion()).setMinimumVersion(CPVersion.getMinimumVersion()).build();

        messenger.send(ComputerGuid.of(peer.getGuid()), request);
    }

    /**
     * Builds the login request from the private authority's cluster guid and the stored login key.
     */
    private void login(RemotePeer peer) throws PeerException
    {
        long authorityClusterGuid = authorityProvider.getPrivateAuthority().getAuthorityGuid();
        DataKey loginKey = dataKeyStorage.getLoginKey();

        // Without a login key no request can be built, so the peer is disconnected and marked not
        // reconnectable, and no message is sent.
        if (loginKey == null)
        {
            log.warn("Login key is null. Cannot attempt login to storage peer. Disconnecting. {}", peer);
            if (peer != null)
            {
                peer.setReconnectable(false);
                peer.disconnect();
            }
            return;

        }

        // `ByteString.copyFrom` copies the key bytes into the message, so later changes to the
        // `DataKey` array do not alter the request.
        HandshakeMessage.StorageLoginRequest loginRequest = HandshakeMessage.StorageLoginRequest.newBuilder().setAuthorityClusterGuid(authorityClusterGuid).setLoginKey(ByteString.copyFrom(loginKey.array())).build();

        messenger.send(ComputerGuid.of(peer.getGuid()), loginRequest);
    }

    @Override
    public void sessionStartUp(Session session) throws AgentStartUpException
    {
        // A single proxy wraps this agent and is registered for both response types, which is how
        // each response reaches its `receiveMessage` overload.
        final MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);

        session.setMessageReceiver(defaultProxy, HandshakeMessage.StorageVersionResponse.class);
        session.setMessageReceiver(defaultProxy, HandshakeMessage.StorageLoginResponse.class);
    }

    /**
     * There is no per-session state to release; the "PAC." session entries are not cleared here.
     */
    @Override
    public void sessionTearDown(Session session) throws AgentTearDownException
    {
    }
}
