/*
 * Builds and drives a peer layer for a backup app. init creates the layer through PeerFactory at
 * the app's listen location, subscribes this object to peer events and registers it as a regular
 * agent; start then listens only when the app asks for it. Outgoing messages and requests are
 * first stored under SessionKeys.REQUEST in the recipient's session and then sent, with any send
 * failure turned into a false return. Queries by guid read VALID, VERSION and AUTHORIZED from the
 * session to report connection time and a disconnected code, while connect, disconnect and
 * reconnect drive the remote peers. The peer field is null until init runs and again after stop;
 * methods that look up peers then return 0, false, NONE, null or an empty list, or do nothing.
 */
package com.ixlatra.common.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IClientBackupApp;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.ILegacyPeerController;
import com.ixlatra.common.peer.message.VersionMessage;
import com.ixlatra.common.util.CPRule;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.event.ConnectedEvent;
import com.renrilin.messaging.event.ConnectingEvent;
import com.renrilin.messaging.event.DisconnectedEvent;
import com.renrilin.messaging.event.JoinEvent;
import com.renrilin.messaging.event.PeerEvent;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.messaging.peer.PeerFactory;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;

import java.security.KeyPair;
import java.util.Collections;
import java.util.List;

public abstract class PeerAgentController extends PeerAppController implements IPeerAgent, ILegacyPeerController {
    private static final Logger log = LoggerFactory.getLogger(PeerAgentController.class);

    protected final IMessageProvider provider;

    protected PeerAgentController(IClientBackupApp app, IMessageProvider provider) {
        super(app);
        this.provider = provider;
    }

    @Override
    public void init() throws PeerException {
        PeerLocation loc = app.getListenLocation();
        initPeer(loc);
        peer.addEventListener(new Listener(this), PeerEvent.class);
        try {
            peer.addRegularAgent(this);
        } catch (AgentExistsException e) {
            // A duplicate agent registration is turned into an unchecked DebugRuntimeException
            // carrying only the original message.
            throw new DebugRuntimeException("Unable to start peer controller, " + e.getMessage());
        }
    }

    @Override
    public void start() throws PeerException {
        // Without the app's listen flag, the peer is built and registered but never listens.
        if (app.isListenForBackup()) {
            listen();
        }
    }

    protected void initPeer(final PeerLocation loc) {
        // Replaces the peer field; init depends on this running before the event listener and the
        // agent are added.
        peer = PeerFactory.getInstance().create(loc, provider);
    }

    protected void listen() throws PeerException {
        peer.listen();
        log.info("Backup LISTENING on " + app.getListenLocation());
    }

    /**
     * If our local computer transport key pair has changed we must tear down our existing connections since we will use
     * our new key pair when we reconnect.
     */
    public void updateTransportKeyPair(final KeyPair keyPair) {
        ISecurityProvider securityProvider = provider.getSecurityProvider();
        // With no security provider, the key pair is not applied and no connection is dropped.
        if (securityProvider != null) {
            securityProvider.setKeyPair(keyPair);
            this.disconnect();
        }
    }

    public void stop() {
        if (peer == null) {
            return;
        }
        log.info("Closing peer=" + peer);
        PeerFactory.getInstance().closePeer(peer);
        // Nulling the field makes later calls take their no-peer branches, so a second stop
        // returns at once.
        peer = null;
        // Give the impl's thread some time to clean up before we continue
        // on to other things.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // ignore
        }
        log.info("PeerController stopped.");
    }

    @Override
    public abstract void sessionStartUp(Session session) throws AgentStartUpException;

    @Override
    public void sessionTearDown(Session session) throws AgentTearDownException {
    }

    public boolean sendMessage(RemotePeer recipient, IMessage message) {
        try {
            Session session = recipient.getSession();
            if (session != null) {
                // The message is stored before sending, so the session holds it even when the send
                // below fails.
                session.put(SessionKeys.REQUEST, message);
            }
            recipient.sendMessage(message);
            return true;
        } catch (PeerUnavailableException e) {
            log.debug("Peer unavailable while sending message to peer={}, message={}", recipient, message.getClass().getName());
        } catch (PeerException e) {
            // Unavailability is logged at debug level and other peer failures at warn level; both
            // return false.
            log.warn("Unable to send message to peer={}, message={}", recipient, message.getClass().getName(), e);
        }
        return false;
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message) {
        return sendRequest(recipient, message, null, null);
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, Object context) {
        // A context that also implements IMessageReceiverProxyTarget doubles as the receiver of
        // the response; any other context is sent with a null receiver, as is the two-argument
        // form.
        if (context instanceof IMessageReceiverProxyTarget) {
            return sendRequest(recipient, message, (IMessageReceiverProxyTarget) context, context);
        } else {
            return sendRequest(recipient, message, null, context);
        }
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, IMessageReceiverProxyTarget receiver, Object context) {
        boolean sent = false;
        // A null recipient returns false with a warning rather than throwing.
        if (recipient == null) {
            log.warn("Unable to send request to recipient, recipient doesn't exist.");
            return sent;
        }

        try {
            Session session = recipient.getSession();
            if (session != null) {
                // As in sendMessage, the request is stored in the session before the send is
                // attempted.
                session.put(SessionKeys.REQUEST, message);
            }
            recipient.sendRequest(message, receiver, context);
            sent = true;
        } catch (PeerUnavailableException e) {
            log.debug("Peer unavailable while sending request to peer=" + recipient + ", message=" + message.getClass().getName());
        } catch (PeerException e) {
            log.warn("Unable to send message to peer, " + e.getMessage() + " : " + message.getClass().getName() + " : " + recipient, e);
        }

        return sent;
    }

    public boolean isConnected(final long uid) {
        long time = getConnectedTimeInMillis(uid);
        // A connected time of zero from the peer also reads as not connected.
        return time > 0;
    }

    public long getConnectedTimeInMillis(final long sguid) {
        if ((sguid < 1) || (peer == null)) {
            return 0;
        }

        RemotePeer p = peer.getPeerGroup().getPeer(sguid);
        if (p != null) {
            Session s = p.getSession();
            if (s != null && !s.isClosed()) {
                // All of these must hold: an open session, VALID set to true, and the peer itself
                // reporting connected; otherwise the result is 0.
                Boolean valid = (Boolean) s.get(SessionKeys.VALID);
                // a valid session alone is not enough, we double check the isConnected flag as well
                return ((valid != null) && valid && p.isConnected()) ? p.getConnectedTime() : 0;
            }
        }
        return 0;
    }

    public boolean isBlacklisted(final long sguid) {
        final RemotePeer remotePeer = getRemotePeer(sguid);
        if (remotePeer != null) {
            final Session s = remotePeer.getSession();
            if (s != null) {
                return s.isBlacklisted();
            }
        }

        return false;
    }

    /**
     * The checks in order: with no lookup possible or an unknown peer, the code is NONE. For a
     * connected peer with a session, it is CONNECTED when VALID is true and NONE when no VERSION
     * was stored. A claimed server on our exact version whose AUTHORIZED flag is false gives
     * NOT_AUTHORIZED. Otherwise it is NEW_VERSION when their version is higher and OLD_VERSION in
     * every other case.
     */
    public IComputer.DisconnectedCode getDisconnectedCode(final long sguid) {
        if ((sguid < 1) || (peer == null)) {
            return IComputer.DisconnectedCode.NONE;
        }

        final RemotePeer lPeer = peer.getPeerGroup().getPeer(sguid);
        if (lPeer == null) {
            return IComputer.DisconnectedCode.NONE; // Should be null?
        }
        final Session session = lPeer.getSession();
        if (lPeer.isConnected() && (session != null)) {
            Boolean valid = (Boolean) session.get(SessionKeys.VALID);
            final Long theirVersion = (Long) session.get(SessionKeys.VERSION);
            if (((valid != null) && valid) && lPeer.isConnected()) {
                return IComputer.DisconnectedCode.CONNECTED;
            }
            if (theirVersion == null) {
                return IComputer.DisconnectedCode.NONE; // unreachable is automatically assumed for a session w/o valid or version
            }
            long ourVersion = CPVersion.getVersion();
            if (lPeer.isClaimedServer()) { // must be server
                if (ourVersion == theirVersion) {
                    Boolean authorized = (Boolean) session.get(SessionKeys.AUTHORIZED);
                    if (authorized != null) {
                        if (!authorized) {
                            return IComputer.DisconnectedCode.NOT_AUTHORIZED;
                        }
                    }
                }
            }
            // Example: ours 5 and theirs 7 gives NEW_VERSION; ours 5 and theirs 5 on a non-server
            // peer, or on a server without a false AUTHORIZED flag, falls through to OLD_VERSION.
            if (ourVersion < theirVersion) { // they run a newer version than we do
                return IComputer.DisconnectedCode.NEW_VERSION;
            }
            return IComputer.DisconnectedCode.OLD_VERSION;
        } else {
            // A disconnected peer, or one with no session, counts as UNREACHABLE only after at
            // least one connect attempt; otherwise the code is NONE.
            if (lPeer.getConnectAttempts() > 0) {
                return IComputer.DisconnectedCode.UNREACHABLE;
            }
        }
        return IComputer.DisconnectedCode.NONE;
    }

    public CPErrors.Error getDisconnectedError(final long sguid, final String address) {
        CPErrors.Error error = null;
        final IComputer.DisconnectedCode dcode = getDisconnectedCode(sguid);
        // Only codes that CPRule classes as errors yield an Error. NEW_VERSION maps to the
        // newer-version login error and every other error code to the older-version one; the rest
        // return null.
        if (CPRule.isErrorDisconnectCode(dcode)) {
            if (dcode.equals(IComputer.DisconnectedCode.NEW_VERSION)) {
                error = new CPErrors.Error(CPErrors.Login.CPC_VERSION_NEW, address);
            } else {
                error = new CPErrors.Error(CPErrors.Login.CPC_VERSION_OLD, address);
            }
        }

        return error;
    }

    public long getNextRetryTime(final long sguid) {
        if ((sguid < 1) || (peer == null)) {
            return 0;
        }
        RemotePeer p = peer.getPeerGroup().getPeer(sguid);
        // A retry time is only reported for a peer that is currently disconnected; connected or
        // unknown peers give 0.
        if ((p != null) && p.isDisconnected()) {
            return p.getNextRetryTime();
        }
        return 0;
    }

    public void connect() {
        if (peer == null) {
            return;
        }

        List<RemotePeer> peers = peer.getPeerGroup().getPeers();
        for (RemotePeer p : peers) {
            // Each call forces a connect with no wait, so this loop starts every connection and
            // returns without waiting for any of them.
            connect(p.getGuid());
        }
    }

    public void connect(long uid) {
        log.info("Attempt connect to guid=" + uid);
        connect(uid, 0, true);
    }

    @Override
    public void reconnect(final long uid) {
        disconnect(uid);
        // Waits 500 milliseconds between the teardown and the forced connect; reconnectAll uses
        // the same pause.
        ThreadUtils.delay(500);
        connect(uid);
    }

    /**
     * Without a positive waitTime, the method only starts the connection and returns false,
     * because connected is only set inside the wait branch.
     */
    public boolean connect(final long uid, long waitTime, final boolean force) {
        if ((uid < 1) || (peer == null)) {
            return false;
        }

        boolean connected = false;

        RemotePeer p = peer.getPeerGroup().getPeer(uid);
        try {
            if (p != null) {
                // With force, even an already connected peer is connected again; without it, only
                // a peer that is not connected is forced.
                if (force || !p.isConnected()) {
                    p.connectForced();
                }
                if (waitTime > 0) {
                    // start the wait loop
                    long retryDelay = 11000;
                    long start = System.currentTimeMillis();
                    long waited = 0;
                    long retry = System.currentTimeMillis();
                    // messages can be out of order, being waited here
                    // we must also wait on session being valid if one exits!
                    while (!(connected = p.isConnected()) && ((waited = (System.currentTimeMillis() - start)) < waitTime)) {
                        ThreadUtils.delay(100);
                        if ((System.currentTimeMillis() - retry) > retryDelay) {
                            if (p.isDisconnected()) {
                                log.debug("... connect retrying, waited=" + waited + ", retryDelay=" + retryDelay + ", " + p);
                                p.connectForced();
                                retry = System.currentTimeMillis();
                            }
                        }
                    }
                    Boolean valid = null;
                    if (connected) {
                        // now we must wait for the session
                        while (((valid = isValid(p)) == null) && ((waited = (System.currentTimeMillis() - start)) < waitTime)) {
                            ThreadUtils.delay(100);
                        }
                    }
                    log.debug("... connect end, connected=" + connected + ", waited=" + waited + ", valid=" + valid + ", " + p);
                    // The result is the session's VALID flag, so a connected peer whose session
                    // was marked invalid also returns false.
                    connected = valid != null ? valid : false;
                }
            }
        } catch (InvalidConnectStateException e) {
            log.warn("Unable to connect to remote peer " + p, e);
        }
        return connected;
    }

    /**
     * Null means the peer is not connected, has no session, or has no VALID value yet, which keeps
     * the session wait loop polling.
     */
    private Boolean isValid(final RemotePeer p) {
        Boolean connected = null;
        if (p.isConnected() && (p.getSession() != null)) {
            connected = (Boolean) p.getSession().get(SessionKeys.VALID);
        }
        return connected;
    }

    public void disconnect() {
        if (peer == null) {
            return;
        }

        List<RemotePeer> peers = peer.getPeerGroup().getPeers();
        for (RemotePeer p : peers) {
            if (p != null) {
                p.disconnect();
            }
        }
    }

    /**
     * Disconnect the computer by guid.
     * 
     * @param uid
     * @return true if a remote peer was found and disconnected; false otherwise.
     */
    public boolean disconnect(final long uid) {
        if (peer == null) {
            return false;
        }

        RemotePeer p = peer.getPeerGroup().getPeer(uid);
        if (p != null) { // could be null if we didn't find a correct remotePeer
            p.disconnect();
            return true;
        }
        return false;
    }

    public void reconnectAll() {
        disconnect();
        ThreadUtils.delay(500);
        connect();
    }

    public RemotePeer getRemotePeer(long uid) {
        return (peer != null) ? peer.getPeerGroup().getPeer(uid) : null;
    }

    public RemotePeer getRemotePeer(Message message) {
        // Reads the entry stored under "REMOTE_PEER" in the message's session; the cast assumes
        // that entry holds a RemotePeer.
        return (RemotePeer) message.getSession().get("REMOTE_PEER");
    }

    public List<RemotePeer> getRemotePeers() {
        // Without a peer layer, the shared immutable empty list is returned, so callers must not
        // add to it.
        return (peer != null) ? peer.getPeerGroup().getPeers() : (List<RemotePeer>) Collections.EMPTY_LIST;
    }

    abstract protected void onJoined(RemotePeer peer);

    public void handleEvent(ConnectedEvent event) {
        log.trace("PeerController", "handleEvent", event);
    }

    public void handleEvent(JoinEvent event) {
        log.trace("PeerController", "handleEvent", event);
        RemotePeer remotePeer = event.getTargetPeer();
        // What happens on a join is left to the subclass.
        onJoined(remotePeer);
    }

    public void handleEvent(DisconnectedEvent event) {
        log.trace("PeerController", "handleEvent", event);
        RemotePeer remotePeer = event.getTargetPeer();
        if (log.isTraceEnabled()) {
            log.trace("DISCONNECTED - " + remotePeer);
        }
        // Each disconnect is passed on to the app's backup with the peer's guid and the event's
        // session.
        app.getBackup().disconnect(remotePeer.getGuid(), event.getSession());
    }

    public void handleEvent(ConnectingEvent event) {
        // not interesting
    }

    public void receiveMessage(IMessage message) {
    }

    abstract public void receiveMessage(VersionMessage message);

    @Override
    public PeerLayer getPeerLayer() {
        // Null before init and after stop.
        return getPeer();
    }

    public void log() {
        if (peer != null) {
            peer.log();
        }
    }
}
