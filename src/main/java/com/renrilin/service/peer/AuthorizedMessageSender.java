/*
 * Wraps another IMessenger so that each send or request first resolves the target RemotePeer. If
 * that peer claims to be a server, the call waits until the peer's session shows it logged in or
 * authorized, and a disconnected peer is force-connected first. Waiting threads hold one shared
 * authLock and block on a per-peer Condition created from it. The onPeerReady and
 * onPeerDisconnected event handlers signal that Condition, and the woken thread re-checks the
 * session before the message is handed to the inner messenger.
 */
package com.renrilin.service.peer;

import com.ixlatra.service.event.PeerDisconnectedEvent;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.Stopwatch;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.protobuf.Message;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AuthorizedMessageSender implements IMessenger {

    private static final Logger log = LoggerFactory.getLogger(AuthorizedMessageSender.class);

    /**
     * Default bound of 30000 ms (30 s) on acquiring authLock plus waiting for authorization; used
     * by every path except the three-argument sendRequest.
     */
    private static final long AUTH_TIMEOUT = 30000L;

    private final IMessenger messenger;

    private final IPeerLayer peerLayer;

    private final PeerNetwork peerNetwork;

    /**
     * One lock shared by all peers, and every per-peer Condition comes from it. Condition.await
     * releases the lock, so other threads can enter authorize while one is waiting.
     */
    private final ReentrantLock authLock = new ReentrantLock();

    /**
     * Maps each peer that has a waiting thread to its Condition. It is guarded by its own monitor,
     * which is always taken after authLock. A peer's entry is dropped once no thread waits on it.
     * Keys rely on RemotePeer equality.
     */
    private Map<RemotePeer, Condition> peerConditions = new HashMap<RemotePeer, Condition>();

    public AuthorizedMessageSender(final IMessenger messenger, final IPeerLayer peerLayer, final PeerNetwork peerNetwork) {
        this.messenger = messenger;

        this.peerLayer = peerLayer;

        this.peerNetwork = peerNetwork;
    }

    /**
     * Resolves the peer directly by computer guid, else through the destination the peer network
     * gives for that node, else returns null; no split authority lookup is made here.
     */
    private RemotePeer getRemotePeer(final ComputerGuid peerGuid) {
        RemotePeer peer = peerLayer.getPeerGroup().getPeer(peerGuid);
        if (peer == null) {
            final DestinationGuid destinationGuid = peerNetwork.getDestinationForNodeGuid(peerGuid);
            if (destinationGuid != null) {
                // if there is a peer for this destination.. use it.
                peer = peerLayer.getPeerGroup().getPeer(destinationGuid.asPrimitive());
            }
        }

        return peer;
    }

    @Override
    public boolean send(final ComputerGuid peerGuid, final Message message) throws PeerException {
        Preconditions.checkNotNull(peerGuid);

        Preconditions.checkNotNull(message);

        final RemotePeer peer = getRemotePeer(peerGuid);

        if (peer == null) {
            log.warn("Unable to send message {}, unknown peer {}", message.getClass().getName(), peerGuid);
            return false;
        }

        if (authorize(peer, AUTH_TIMEOUT)) {
            // The guid, not the resolved peer, is passed on, so the inner messenger performs its
            // own target lookup.
            return messenger.send(peerGuid, message);
        } else {
            log.warn("Unable to send message {}, unable to authorize with peer {}", message.getClass().getName(), peer);
            return false;
        }
    }

    @Override
    public boolean sendDiscardable(final ComputerGuid peerGuid, final Message message) {
        Preconditions.checkNotNull(peerGuid);

        Preconditions.checkNotNull(message);

        final RemotePeer peer = getRemotePeer(peerGuid);

        if (peer == null) {
            log.warn("Unable to send message {}, unknown peer {}", message.getClass().getName(), peerGuid);
            return false;
        }

        if (authorize(peer, AUTH_TIMEOUT)) {
            return messenger.sendDiscardable(peerGuid, message);
        } else {
            log.warn("Unable to send message {}, unable to authorize with peer {}", message.getClass().getName(), peer);
            return false;
        }
    }

    @Override
    public boolean safeSend(final ComputerGuid peerGuid, final Message message) {
        Preconditions.checkNotNull(peerGuid);

        Preconditions.checkNotNull(message);

        final RemotePeer peer = getRemotePeer(peerGuid);

        if (peer == null) {
            log.warn("Unable to send message {}, unknown peer {}", message.getClass().getName(), peerGuid);
            return false;
        }

        // send repeats the lookup and the authorization; a PeerException from the inner messenger
        // is logged and turned into false.
        try {
            return send(peerGuid, message);
        } catch (final PeerException e) {
            log.warn("Unable to send message to {}", peerGuid, e);
            return false;
        }
    }

    @Override
    public int broadcast(final Collection<ComputerGuid> peerGuids, final Message message) {
        int sent = 0;

        // A guid counts as sent whenever send throws no PeerException, so a false return for an
        // unknown or unauthorized peer still counts. Example: guids that succeed, are unknown, and
        // throw give 2.
        for (final ComputerGuid guid : peerGuids) {
            try {
                send(guid, message);

                sent++;
            } catch (final PeerException e) {
                log.warn("Unable to send message to {}", guid, e);
            }
        }

        return sent;
    }

    @Override
    public <Response extends Message> Response sendRequest(final ComputerGuid peerGuid, final Message message, final long timeoutMillis) {
        Preconditions.checkNotNull(peerGuid);

        Preconditions.checkNotNull(message);

        final RemotePeer peer = getRemotePeer(peerGuid);

        if (peer == null) {
            log.warn("Unable to send message {}, unknown peer {}", message.getClass().getName(), peerGuid);
            return null;
        }

        if (authorize(peer, timeoutMillis)) {
            return messenger.sendRequest(peerGuid, message);
        } else {
            log.warn("Unable to send message {}, unable to authorize with peer {}", message.getClass().getName(), peer);
            return null;
        }
    }

    @Override
    public <Response extends Message> Response sendRequest(final ComputerGuid peerGuid, final Message message) {
        Preconditions.checkNotNull(peerGuid);

        Preconditions.checkNotNull(message);

        final RemotePeer peer = getRemotePeer(peerGuid);

        if (peer == null) {
            log.warn("Unable to send message {}, unknown peer {}", message.getClass().getName(), peerGuid);
            return null;
        }

        if (authorize(peer, AUTH_TIMEOUT)) {
            return messenger.sendRequest(peerGuid, message);
        } else {
            log.warn("Unable to send message {}, unable to authorize with peer {}", message.getClass().getName(), peer);
            return null;
        }
    }

    /**
     * Peers that do not claim to be servers pass at once. Otherwise, while holding authLock, it
     * returns true if already authorized, force-connects a disconnected peer, then waits for a
     * peer event and checks again. It returns false on a lock timeout, a failed forced connect, an
     * interrupt, or a wait that ends unsignalled.
     */
    private boolean authorize(final RemotePeer peer, final long timeoutMillis) {
        if (!peer.isClaimedServer()) {
            log.info("Peer is not a server, continue without authorization. {}", peer);
            return true;
        }

        // The stopwatch starts before tryLock, so time spent getting the lock comes out of the
        // wait. Example: with timeoutMillis 30000 and the lock obtained after 4000 ms, waitForAuth
        // gets about 26000 ms. If the lock used the whole budget, waitForAuth gets zero or less
        // and returns false without waiting.
        final Stopwatch sp = new Stopwatch();

        boolean acquired = false;
        boolean authComplete = false;
        try {
            acquired = authLock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
            if (!acquired) {
                // we only end here if we timeout trying to lock the auth lock
                log.info("Unable to acquire authorize lock for peer {}", peer);
                return false;
            }

            if (isAuthorized(peer)) {
                log.trace("Peer is authorized. {}", peer);
                return true;
            }

            if (peer.isDisconnected()) {
                log.debug("Peer is disconnected, force connect. {}", peer);
                try {
                    peer.connectForced();
                } catch (final InvalidConnectStateException e) {
                    log.info("Unable to force connect to peer {}", peer, e);
                    // end of the line... we are disconnected and could not
                    // reconnect.
                    return false;
                }
            }

            log.debug("Waiting for peer to authorize, {}", peer);

            // Must run while authLock is held, because waitForAuth awaits a Condition of that lock
            // and calls hasWaiters on it.
            authComplete = waitForAuth(peer, timeoutMillis - sp.getElapsed());
        } catch (final InterruptedException e) {
            log.info("Interrupted while waiting for auth of peer {}", peer);
        } finally {
            // Unlocks only if tryLock succeeded; unlocking a lock this thread does not hold throws
            // IllegalMonitorStateException.
            if (acquired) {
                authLock.unlock();
            }
        }

        // A signal only means a ready or disconnect event arrived for this peer, so authorization
        // is checked again. After a disconnect this yields false, because isAuthorized requires a
        // connected peer.
        if (authComplete) {
            // we would hope we are authorized.. but lets make sure
            final boolean isAuthorized = isAuthorized(peer);
            log.debug("After waiting for peer to authorize, authorized={},{}", isAuthorized, peer);

            return isAuthorized;
        } else {
            log.info("Timed out after {}ms while waiting for auth of peer {}", sp.getElapsed(), peer);

            return false;
        }
    }

    /**
     * Requires a connected peer with a session whose "PAC.LOGGED_IN" or "PAC.AUTHORIZED" attribute
     * is Boolean true. A missing attribute counts as false, and a non-Boolean value makes the cast
     * throw ClassCastException.
     */
    private boolean isAuthorized(final RemotePeer peer) {
        final Session session = peer.getSession();

        if (session == null || !peer.isConnected()) {
            return false;
        }

        final Object loggedIn = session.get("PAC.LOGGED_IN");
        final Object authorized = session.get("PAC.AUTHORIZED");

        return loggedIn != null && (Boolean) loggedIn || (authorized != null && (Boolean) authorized);
    }

    /**
     * Gets or registers this peer's Condition and returns true only if it was signalled before
     * timeoutMs ran out; await returns false once its time elapses, which ends the loop. The
     * caller must hold authLock.
     */
    private boolean waitForAuth(final RemotePeer peer, final long timeoutMs) {
        final Stopwatch sp = new Stopwatch();

        Condition peerCondition = null;

        boolean authComplete;

        synchronized (peerConditions) {
            peerCondition = peerConditions.get(peer);
            if (peerCondition == null) {
                peerCondition = authLock.newCondition();
                peerConditions.put(peer, peerCondition);
            }
            authComplete = false;
        }

        try {
            // Each await gets only the time still left, so repeated waits never add up past
            // timeoutMs; a zero or negative timeoutMs skips the loop.
            while (!authComplete && sp.getElapsed() < timeoutMs) {
                authComplete = peerCondition.await(timeoutMs - sp.getElapsed(), TimeUnit.MILLISECONDS);
            }
        } catch (final InterruptedException e) {
            log.info("Interrupted while waiting for auth of peer {}", peer);
        }

        // Removed once no other thread waits on it, even after a timeout or interrupt, so later
        // events do not signal a stale condition.
        synchronized (peerConditions) {
            // hasWaiters needs authLock held. This thread has already left await, so only other
            // waiting threads keep the entry.
            if (!authLock.hasWaiters(peerCondition)) {
                peerConditions.remove(peer);
            }
        }

        return authComplete;
    }

    /**
     * Guava EventBus handlers. Both only wake threads waiting on the event's peer and catch every
     * exception, so a failure is logged rather than thrown back into the bus.
     */
    @Subscribe
    public void onPeerReady(final PeerReadyEvent authEvent) {
        try {
            notifyWaitingThreads(authEvent.getPeer());
        } catch (final Exception e) {
            log.warn("Failed to handle peer ready event={}", authEvent, e);
        }
    }

    @Subscribe
    public void onPeerDisconnected(final PeerDisconnectedEvent disconnectEvent) {
        try {
            notifyWaitingThreads(disconnectEvent.getDisconnectedPeer());
        } catch (final Exception e) {
            log.warn("Failed to handle peer disconnect event={}", disconnectEvent, e);
        }
    }

    /**
     * signalAll requires holding authLock, so this blocks without a timeout until waiting threads
     * have released it or entered await. Taking authLock before the map's monitor matches the
     * order used in waitForAuth.
     */
    private void notifyWaitingThreads(final RemotePeer peer) {
        authLock.lock();

        try {
            synchronized (peerConditions) {
                final Condition peerCondition = peerConditions.get(peer);
                if (peerCondition != null) {
                    peerCondition.signalAll();
                } else {
                    log.trace("No threads waiting for auth event for peer {}", peer);
                }
            }
        } finally {
            authLock.unlock();
        }
    }
}
