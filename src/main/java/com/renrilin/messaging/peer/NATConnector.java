/*
 * Owns the NAT continuations for one RemotePeer, keyed by natId, and starts, looks up, stops and
 * purges them. startActiveContinuation (fresh natId, role 0) and startPassiveContinuation (natId
 * from an invite, role 1) both go through startContinuation. That method marks the peer TRAVERSING
 * and registers the continuation through addContinuation before starting it. When a continuation
 * ends, finishContinuation decides the peer's state: connected, left to other running
 * continuations, or marked DISCONNECTED. Every access to the map, except size, synchronizes on the
 * map itself, and stopped entries remain until clearStoppedContinuations removes them.
 */
package com.renrilin.messaging.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.InvalidConnectStateException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps track of all running NAT continuations and starts them and stops them.
 */
class NATConnector {

    private static final Logger log = LoggerFactory.getLogger(NATConnector.class);
    /**
     * Compared with <= in addContinuation, so a new continuation is refused only once three or
     * more non-stopped ones share its guid and original role.
     */
    private static final int MAX_NATS = 2;
    /**
     * 180000 ms is three minutes: how long a stopped continuation stays in the map before it may
     * be purged.
     */
    private static final long STOPPED_CONTINUATIONS_DELAY = 180000L;

    private final RemotePeer remote;
    /**
     * Stopped continuations stay here, so getContinuation can still return them and callers must
     * check isStopped.
     */
    private final Map<Long, NATContinuation> continuations = new HashMap<Long, NATContinuation>();

    NATConnector(RemotePeer remote) {
        this.remote = remote;
    }

    /**
     * The peer state is set to TRAVERSING before the add is attempted, so it stays TRAVERSING even
     * when the continuation is rejected and null is returned; an InvalidConnectStateException from
     * the state change propagates to the caller.
     */
    NATContinuation startContinuation(long natId, byte role, RemotePeer rendezvous, PeerLocation remotePublicLocation)
            throws InvalidConnectStateException {
        if (remote.isConnecting()) {
            log.debug("RP: NAT: startContinuation() Cancel connecting. - " + this);
            remote.disconnect();
        }
        remote.setState(RemotePeer.State.TRAVERSING);

        NATContinuation c = new NATContinuation(natId, remote.getParent(), remote, role);
        c.setRendezvousPeer(rendezvous);
        c.setRemotePublicLocation(remotePublicLocation);
        // Only a registered continuation is started, so every running one can be found by natId in
        // the incoming message handlers.
        if (addContinuation(c)) {
            log.debug("RP: NAT: Starting NATContinuation {}, {}", c, this);
            c.start();
            return c;
        } else {
            log.warn("RP: NAT: Failed to start NATContinuation {}, {}", c, this);
            return null;
        }
    }

    /**
     * Returns true as soon as one non-stopped continuation is found; an empty map or all-stopped
     * map gives false.
     */
    boolean haveActiveContinuations() {
        synchronized (continuations) {
            for (NATContinuation nat : continuations.values()) {
                if (nat.isStopped())
                    continue;

                return true;
            }
        }

        return false;
    }

    boolean addContinuation(NATContinuation nat) {
        synchronized (continuations) {
            // A duplicate natId is always refused, even when the existing continuation is stopped.
            if (!continuations.containsKey(nat.getNatId())) {
                int existingNatCount = 0;
                for (NATContinuation existingNat : continuations.values()) {
                    if (existingNat.isStopped())
                        continue;
                    if (existingNat.getRemotePeerGuid() == nat.getRemotePeerGuid()
                            && existingNat.getOriginalRole() == nat.getOriginalRole()) {
                        existingNatCount++;
                    }
                }
                // limit running continuations with the same guid and role
                if (existingNatCount <= MAX_NATS) {
                    // Example: with two running continuations for the same guid and role, the
                    // count is 2, 2 <= 2 holds and the third is added; with three running, it is
                    // refused.
                    continuations.put(nat.getNatId(), nat);
                    return true;
                } else {
                    log.warn("RP:: TOO MANY Running Continuations w/ same guid/role already exists! Skipping add "
                            + "for nat=" + nat + ", existingNatCount=" + existingNatCount + ", continutations="
                            + continuations);
                }
            } else {
                log.warn("RP:: Continuation already exists! nat=" + nat);
            }
        }

        return false;
    }

    void clearStoppedContinuations() {
        synchronized (continuations) {
            if (!continuations.isEmpty()) {
                long now = System.currentTimeMillis();
                Iterator<NATContinuation> it = continuations.values().iterator();
                while (it.hasNext()) {
                    NATContinuation nat = it.next();
                    // Example: a continuation stopped at time t is removed by the first call made
                    // at or after t + 180000 ms; running ones are never removed here.
                    if (nat.isStopped() && (now - nat.getStopTime()) >= STOPPED_CONTINUATIONS_DELAY) {
                        log.debug(nat + "RP:: Removing old stopped continuation for " + this);
                        it.remove();
                    }
                }
            }
        }
    }

    void stopAllContinuations() {

        boolean delay = false;

        synchronized (continuations) {
            if (!continuations.isEmpty()) {
                for (NATContinuation nat : continuations.values()) {
                    if (!nat.isStopped()) {
                        // State 1 is the stop request, the same value the swap handler uses to
                        // stop a continuation.
                        nat.setState((byte) 1);
                        delay = true;
                    }
                }
            }
        }

        // only delay if some continuation was told to stop
        if (delay) {
            // The half-second wait happens outside the lock, so the continuations just told to
            // stop are not blocked from the map while the caller waits for them.
            ThreadUtils.delay(500L);
        }
    }

    NATContinuation getContinuation(long natId) {
        synchronized (continuations) {
            return continuations.get(natId);
        }
    }

    NATContinuation startActiveContinuation(RemotePeer rendezvous) throws InvalidConnectStateException {
        // An active continuation gets a freshly generated natId and no remote public location yet;
        // the passive side instead uses the natId and location from the received invite.
        long natId = NATContinuation.generateNatId();
        return startContinuation(natId, (byte) 0, rendezvous, null /* no public location */);
    }

    NATContinuation startPassiveContinuation(long natId, RemotePeer rendezvous, PeerLocation remotePublicLocation)
            throws InvalidConnectStateException {
        return startContinuation(natId, (byte) 1, rendezvous, remotePublicLocation);
    }

    /**
     * Returns true only when the peer is connected; an unknown natId, other running continuations,
     * or any fallback path all return false.
     */
    boolean finishContinuation(long natId) {
        NATContinuation c;
        synchronized (continuations) {
            c = continuations.get(natId);
        }

        if (c == null) {
            return false;
        }

        if (remote.isConnected()) {
            log.debug("{} RP:: TRAVERSAL SUCCESS for {}", c, this);
            return true;
        }

        // Another continuation may still succeed, so the peer state is left for it to settle.
        if (haveActiveContinuations()) {
            log.info("{} RP:: NAT failed but there are other active continuations...skipping disconnect for {}", c,
                    this);
            return false;
        }

        // not connected, but an open session still counts as connected
        Session s = remote.getSession();
        // A session that is still open overrides the traversal result, and the peer is marked
        // CONNECTED.
        if (s != null && !s.isClosed()) {
            try {
                log.info("{} RP:: TRAVERSAL; Not connected but session is open; CONNECTED {}", c, this);
                remote.setState(RemotePeer.State.CONNECTED);
            } catch (InvalidConnectStateException e) {
                String msg = c + "Invalid connect state while marking NAT as CONNECTED! " + e;
                log.warn(msg, new DebugException(msg, e));
            }
        } else {
            // couldn't nat
            try {
                log.warn("{} RP:: TRAVERSAL FAILURE for {}", c, this);
                remote.setState(RemotePeer.State.DISCONNECTED);
            } catch (InvalidConnectStateException e) {
                String msg = c + "RP:: Invalid connect state while marking failed NAT as disconnected! " + e;
                log.warn(msg, new DebugException(msg, e));
            }
            // After being marked DISCONNECTED, the peer is told the connection failed and is
            // flagged reconnectable, so a later attempt can be made.
            remote.connectionFailed();
            remote.setReconnectable(true);
        }

        return false;
    }

    int size() {
        return continuations.size();
    }

}
