package com.renrilin.messaging.peer;

import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.event.JoinEvent;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.NATCallbackMessage;
import com.renrilin.peer.message.NATInviteMessage;
import com.renrilin.peer.message.NATSwapMessage;
import com.renrilin.protos.shared.connect.TraversalMessage;
import com.renrilin.utils.UniqueId;

import java.net.ConnectException;
import java.util.ArrayList;

/**
 * A continuation for job traversing a NATted connection. This job expects to be managed by a {@link NATConnector}
 * instance.
 * <p>
 * General usage:
 * <ul>
 * <li>First NATConnector creates the continuation
 * <li>Next, if the role is active, so the remote to communicate with machine, we reflect. Wait for the invite ACK.
 * <li>Otherwise, if the role is passive, we connect to the remote's public location and reflect if that fails.
 * <li>Upon success of the AOI, the continuation should complete the connect that will occur on some public location and
 * the connector should remove it from the map of continuations.
 * </ul>
 */
final class NATContinuation implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(NATContinuation.class);

    // Delay before the background reflect retry
    private static final long REFLECTOR_RETRY = 75000;

    // Timeout for a connect attempt
    private static final long T_CONNECT = 5000;

    // Timeout for a listen
    private static final long T_LISTEN = 12000;

    // Timeout for switching roles and then finding another NAT to connect
    private static final long T_SWAP = 15000;

    // Maximum number of times to swap roles and then find another NAT to connect in case all other NAT
    // traversal techniques fail
    private static int MAX_SWAP_ATTEMPTS = 3;

    static final byte A_ROLE = 0;
    static final byte P_ROLE = 1;

    // All is well
    static final byte SUCCESS = 0;
    // Abandon ship... something bad happened.
    static final byte STOP = 1;
    // Swap roles
    static final byte SWAP = 9;

    // Active role states
    static final byte A_START = 2;
    static final byte A_INV_SENT = 3;
    static final byte A_INV_ACK = 4;
    static final byte A_CB_SENT = 5;

    // Passive role states
    static final byte P_START = 6;
    static final byte P_INV_ACK = 7;
    static final byte P_CB_ACK = 8;

    // Any role to be set here...
    private byte role = A_ROLE;
    private final byte originalRole;
    private byte state = A_START;

    // Bind/public locations (for reflecting)
    private ILocation bindLocation;
    private final ArrayList<ILocation> publicLocations = new ArrayList<ILocation>();

    // Don't need a unique GUID, just need one per instance or so.
    private final long natId;

    private final PeerLayer peer;
    private final RemotePeer remotePeer;
    private PeerLocation remotePublicLocation;
    private final PeerConnector connector;

    // Should get set by the NATConnector.
    private RemotePeer rendezvousPeer;

    private Thread worker;
    private final EventListener eventListener;

    private final Object[] MONITOR = new Object[0];

    private boolean stateSet;
    private String asString = null;

    private long stopTime;

    NATContinuation(long natId, PeerLayer peer, RemotePeer remotePeer, byte role) {
        this.natId = natId;
        this.role = role;
        this.originalRole = role;
        this.peer = peer;
        this.remotePeer = remotePeer;
        this.connector = remotePeer.getParent().getConnector();
        this.eventListener = new EventListener();

        // Cache string values for logging for performance.
        this.asString = "[NATContinuation[" + natId + "](" + this.originalRole + "):" + peer.getGuid() + "<->"
                + remotePeer.getGuid() + "]";

        log.debug(asString + "[" + getRoleString(role) + "] CONSTRUCTED.");
    }

    /**
     * Predicts a public address.
     */
    private final ILocation predictLocation() {
        // The address always comes from the first collected location; only the port is predicted.
        ILocation predicted = null;
        // The idea is to predict the next mapping based on the last two collected.
        // If there was only one we try to connect on that port.
        if (publicLocations.size() == 1) {
            predicted = publicLocations.get(0);
        } else {
            ILocation p1 = publicLocations.get(0); // Next last
            ILocation p2 = publicLocations.get(1); // Last

            Location l = new Location();
            l.setAddress(p1.getAddress());

            // Extrapolates the port stride from the last two mappings: p1=40000 and p2=40002 give
            // 2*40002-40000 = 40004. Requires at least two entries when the size is not one; an
            // empty list throws here.
            int port = (2 * p2.getPort() - p1.getPort());
            // Make sure valid ports.
            if (port < 1025) {
                logBadPort(port);
                port = p2.getPort();
            } else if (port > 65534) {
                logBadPort(port);
                port = p2.getPort();
            }
            l.setPort(port);
            predicted = l;
            log.trace(this + "predictLocation(): predicted=" + predicted + ", publicLocations=" + publicLocations);
        }
        return predicted;
    }

    private void logBadPort(int port) {
        String msg = ("Bad port=" + port + ", " + this);
        log.warn(msg);
    }

    /**
     * Try to reflect with a Reflector to learn our bind and external address.
     */
    private final boolean reflect(PeerConnector connector) {
        try {
            // Blocking call for each one.
            connector.reflect(this, 0);
            // Delay just in case.
            ThreadUtils.delay(1 * 1000);
            // Just in case our bindLocation no longer is there, try reflecting again in the background.
            connector.reflect(this, REFLECTOR_RETRY);
            // True only means no PeerException was thrown; callers still check bindLocation for
            // null.
            return true;
        } catch (PeerException e) {
            Throwable t = e.getCause();
            log.info(this + "Unable to reflect - " + "bindLocation=" + getBindLocation() + ", rendezvous="
                    + getRendezvousPeer() + ", " + t, t);
        }
        return false;
    }

    /**
     * Send an invitation from the active role
     */
    private final void sendInvite() throws PeerException {
        ILocation predictedLocation = predictLocation();
        log.debug(this + "Sending invite remote to connect on " + predictedLocation);
        NATInviteMessage msg = new NATInviteMessage(natId, remotePeer.getGuid(), new PeerLocation(peer.getGuid(),
                predictedLocation));
        rendezvousPeer.sendMessage(msg);
    }

    /**
     * Send a callback so the remote attempts to connect to our predicted location
     */
    private final void sendCallback() throws PeerException {
        ILocation predictedLocation = predictLocation();
        log.debug(this + "Sending callback to remote to connect on " + predictedLocation);
        NATCallbackMessage msg = new NATCallbackMessage(natId, remotePeer.getGuid(), new PeerLocation(peer.getGuid(),
                predictedLocation));
        rendezvousPeer.sendMessage(msg);
    }

    private final void sendSwap() throws PeerException {
        log.debug(this + "Sending swap to remote ");
        NATSwapMessage msg = new NATSwapMessage(natId, peer.getGuid(), remotePeer.getGuid());
        rendezvousPeer.sendMessage(msg);
    }

    /**
     * Returns true when the wait ended without setState being called, meaning a timeout or an
     * interrupt. Callers also recheck state, because a state change during the wait still returns
     * false.
     */
    private final boolean waitTimeout(long waitTime) {
        synchronized (MONITOR) {
            // A setState from another thread made before this point is still pending and counts
            // as a wakeup.
            try {
                if (!stateSet) {
                    MONITOR.wait(waitTime);
                }
            } catch (InterruptedException e) {
                log.debug(this + " woken up while waiting");
            }
            if (log.isTraceEnabled()) {
                log.trace(this + "waitTimeout(): stateSet=" + stateSet);
            }
            // The pending flag is consumed here so the next wait only counts later changes.
            boolean timedOut = (stateSet == false);
            stateSet = false;
            return timedOut;
        }
    }

    private String getRoleString(byte role) {
        return (role == A_ROLE ? "active" : "passive");
    }

    private String getStateString(byte state) {
        switch (state) {
            case SUCCESS:
                return "SUCCESS";
            case STOP:
                return "STOP";
            case SWAP:
                return "SWAP";
            case A_START:
                return "A_START";
            case A_INV_SENT:
                return "A_INV_SENT";
            case A_INV_ACK:
                return "A_INV_ACK";
            case A_CB_SENT:
                return "A_CB_SENT";
            case P_START:
                return "P_START";
            case P_INV_ACK:
                return "P_INV_ACK";
            case P_CB_ACK:
                return "P_CB_ACK";
            default:
                // Falls back to the role byte, not the state byte, for unknown states.
                return "" + role;
        }
    }

    long getNatId() {
        return natId;
    }

    /**
     * Note that reset does not reset the role because that should remain the same.
     */
    void reset() {
        // Clears collected public locations so prediction uses only mappings gathered after this
        // reset.
        publicLocations.clear();
        // Important to set bind location to null in order to force NAT traversal steps.
        setBindLocation(null);
    }

    byte getState() {
        return state;
    }

    /**
     * Every state change goes through the monitor and wakes the worker thread blocked in
     * waitTimeout.
     */
    void setState(byte state) {
        synchronized (MONITOR) {
            byte oldState = this.state;
            // Once you are stopped, you are stopped.
            if (oldState == STOP) {
                log.warn(this + "SET STATE; Already STOPPED attempting to set state=" + state);
                return;
            }

            this.state = state;
            if (this.state == STOP) {
                // Recorded once, when STOP is first entered; getStopTime returns 0 until then.
                this.stopTime = System.currentTimeMillis();
            }
            if (log.isTraceEnabled()) {
                log.trace(this + "SET STATE; oldState=" + getStateString(oldState));
            }
            // Only changes made by other threads count as a wakeup for the worker's next wait.
            if (Thread.currentThread() != worker) {
                this.stateSet = true;
            }
            // A single notify is enough because only the worker thread waits on MONITOR.
            MONITOR.notify();
        }
    }

    boolean isStopped() {
        return (state == STOP);
    }

    long getStopTime() {
        return stopTime;
    }

    byte getRole() {
        return role;
    }

    /**
     * Changes the role only; the state is not updated, so a swap needs a matching setState from
     * the caller.
     */
    void setRole(byte role) {
        byte oldRole = this.role;
        this.role = role;
        log.debug(this + "SET ROLE; oldRole=" + getRoleString(oldRole));
    }

    void addPublicLocation(ILocation exLocation) {
        publicLocations.add(exLocation);
    }

    RemotePeer getRendezvousPeer() {
        return rendezvousPeer;
    }

    void setRendezvousPeer(RemotePeer rendezvousPeer) {
        this.rendezvousPeer = rendezvousPeer;
    }

    ILocation getBindLocation() {
        return bindLocation;
    }

    /**
     * Passing null cancels any active listen and clears the location. An exception from
     * cancelListen is logged, and the new value is set anyway.
     */
    void setBindLocation(ILocation bindAddress) {
        if (bindLocation != null) {
            // Cancel listening on the previous bind location.
            try {
                log.debug(this + " Cancelling previous bindLocation=" + bindLocation);
                connector.cancelListen(bindLocation);
            } catch (Throwable e) {
                log.warn("Exception cancelling listen " + e + ", " + this, e);
            }
        }
        this.bindLocation = bindAddress;
    }

    /**
     * Runs at most once. A second call, or a call after STOP, is ignored because the worker field
     * stays set.
     */
    void start() {
        // This should not occur
        if (state == STOP || worker != null) {
            log.warn(this + "Attempted to start in stop state OR already started - " + remotePeer);
            return;
        }

        // reset and the initial state are applied before the thread starts, so run() sees a
        // consistent start state.
        reset();
        setState(role == A_ROLE ? A_START : P_START);

        log.debug(this + "start()...");

        // The worker thread owns the traversal loop from here until STOP.
        this.worker = new Thread(this, "NATContinuation-" + hashCode());
        log.debug(this + "start()...starting worker thread...");
        this.worker.start();
    }

    byte getOriginalRole() {
        return originalRole;
    }

    long getRemotePeerGuid() {
        return remotePeer.getGuid();
    }

    void setRemotePublicLocation(PeerLocation remotePublicLocation) {
        this.remotePublicLocation = remotePublicLocation;
    }

    @Override
    public void run() {
        // Registered for the whole loop so a JoinEvent from the remote can move any state to
        // SUCCESS; removed after the loop ends.
        IListener listener = peer.addEventListener(eventListener, JoinEvent.class);

        // The initial state set in start() is read by the loop, not treated as a wakeup.
        synchronized (MONITOR) {
            stateSet = false;
        }

        int swapCount = 0;
        // Each pass handles one state. Transitions come from this loop or from outside through
        // setState, for example from the event listener or the connector.
        while (state != STOP) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace(this + "run(): swapCount=" + swapCount);
                }

                switch (state) {
                    case SUCCESS: {
                        log.debug(this + "TRAVERSED to " + remotePeer + ", STOP");
                        // Marks the remote connected before STOP, because STOP ends the loop and
                        // SUCCESS will not be handled again.
                        remotePeer.setState(RemotePeer.State.CONNECTED);
                        setState(STOP);
                        break;
                    }
                    case A_START: {
                        // Reset, get ready to listen and reflect
                        log.debug(this + "START TRAVERSAL; RESET; REFLECT");
                        reset();
                        if (!reflect(connector)) {
                            log.warn(this + "Failed TO REFLECT in A_START, STOP");
                            setState(STOP);
                            break;
                        }
                        // Only continue if we have a reflected address.
                        if (bindLocation != null) {
                            // Listen and send the invite
                            log.debug(this + "LISTEN on " + addr(bindLocation));
                            // Listens on the reflected bind location so the remote can reach our
                            // predicted public mapping after the invite.
                            connector.listen(bindLocation);
                            log.debug(this + "SEND INVITE, A_INV_SENT");
                            sendInvite();
                            setState(A_INV_SENT);
                        } else {
                            log.warn(this + "CANNOT LISTEN in A_START! Reflect failed to determine bind location, STOP ");
                            setState(STOP);
                            break;
                        }
                        break;
                    }
                    case A_INV_SENT: {
                        // Must wait REFLECTOR_RETRY + T_LISTEN for an incoming connection from remote
                        if (waitTimeout(REFLECTOR_RETRY + T_LISTEN) && state == A_INV_SENT) {
                            log.warn(this + "INVITE timeout, STOP");
                            setState(STOP);
                        }
                        break;
                    }
                    case A_INV_ACK: {
                        // First cancel listen and then attempt connect
                        log.debug(this + "INVITE ACK received");
                        if (bindLocation != null) {
                            log.debug(this + "LISTEN cancelled on " + addr(bindLocation));
                            // The listen is cancelled first so the same bind location can be used
                            // as the local side of the outgoing connect.
                            connector.cancelListen(bindLocation);
                        }

                        log.debug(this + "CONNECT to " + addr(remotePublicLocation) + " binding on "
                                + addr(bindLocation));

                        try {
                            connector.connect(remotePeer, remotePublicLocation, bindLocation, T_CONNECT);
                        } catch (PeerException e) {
                            log.info("PeerException attempting to connect in A_INV_ACK. " + this, e);
                        }

                        // Wait at least T_CONNECT for the connect to succeed.
                        if (waitTimeout(T_CONNECT) && !remotePeer.isConnected()) {
                            // Timeout while attempting to connect... cancel it and let the remote try instead.
                            log.debug(this + "CONNECT *timeout* to " + addr(remotePublicLocation) + "; LISTEN on "
                                    + addr(bindLocation) + "; SEND CALLBACK, A_CB_SENT");
                            // The outgoing attempt is dropped before listening again on the same
                            // bind location.
                            connector.cancelConnect(remotePeer);
                            // Listen and send the callback... so the remote can connect.
                            connector.listen(bindLocation);
                            sendCallback();
                            // Get ready to wait for a connection on the bind address
                            setState(A_CB_SENT);
                        }
                        // Check whether we expected this theory to work. If not please stop.
                        if (state == A_INV_ACK) {
                            log.warn(this + "A_INV_ACK not set, STOP; " + remotePeer);
                            setState(STOP);
                        }

                        break;
                    }
                    case A_CB_SENT: {
                        // Wait T_LISTEN for connection attempt in response to callback
                        if (waitTimeout(T_LISTEN) && !remotePeer.isConnected()) {
                            // Well, we tried to connect both ways... lets swap and try again.
                            log.info(this + " CALLBACK timeout, SWAP");
                            setState(SWAP);
                        }
                        // Any wakeup that leaves the state unchanged also leads to a swap, not
                        // only a timeout.
                        if (state == A_CB_SENT) {
                            log.debug(this + "A_CB_SENT, SWAP");
                            setState(SWAP);
                        }
                        break;
                    }
                    case P_START: {
                        // Now we need to connect to the given public address (assuming we got an invite ack).
                        log.debug(this + "INVITE received; RESET; CONNECT to " + addr(remotePublicLocation));
                        // Note, this will reset the next public location to connect to.
                        reset();
                        try {
                            // The passive side first tries the remote's public location directly,
                            // without a bind location.
                            connector.connect(remotePeer, remotePublicLocation, T_CONNECT);
                        } catch (PeerException e) {
                            log.info("PeerException attempting to connect in P_START. " + this, e);
                        }
                        // Wait at least T_CONNECT for the connect to succeed.
                        if (waitTimeout(T_CONNECT) && state == P_START) {
                            log.debug(this + "CONNECT timeout, to " + addr(remotePublicLocation) + ", P_INV_ACK");
                            connector.cancelConnect(remotePeer);
                            setState(P_INV_ACK);
                        }

                        break;
                    }
                    case P_INV_ACK: {
                        // Do a reflect to now find our public address.
                        log.debug(this + "REFLECT");
                        if (!reflect(connector)) {
                            log.warn(this + "Failed TO REFLECT in P_INV_ACK, STOP");
                            setState(STOP);
                            break;
                        }
                        if (bindLocation != null) {
                            // Listen and send the invite
                            log.debug(this + "LISTEN on " + addr(bindLocation));
                            connector.listen(bindLocation);
                            log.debug(this + "SEND INVITE");
                            sendInvite();
                            // After the invite, waits T_LISTEN for a callback (P_CB_ACK) or a
                            // join. A timeout with an unchanged state ends the attempt.
                            if (waitTimeout(T_LISTEN) && state == P_INV_ACK) {
                                // Client didn't receive callback? We are not in a state to deal... so stop
                                log.warn(this + "LISTEN timeout, STOP");
                                setState(STOP);
                            }
                        } else {
                            log.warn(this + "CANNOT LISTEN in P_INV_ACK! Reflect failed to determine bind location, STOP");
                            setState(STOP);
                            break;
                        }
                        break;
                    }
                    case P_CB_ACK: {
                        // Callback from active role received. Cancel listen and connect.
                        log.debug(this + "CALLBACK received");
                        if (bindLocation != null) {
                            log.debug(this + "LISTEN cancelled on " + addr(bindLocation));
                            connector.cancelListen(bindLocation);
                        }
                        log.debug(this + "CONNECT to " + addr(remotePublicLocation) + " binding on "
                                + addr(bindLocation));
                        try {
                            connector.connect(remotePeer, remotePublicLocation, bindLocation, T_CONNECT);
                        } catch (PeerException e) {
                            log.info("PeerException attempting to connect in P_CB_ACK. remotePublicLocation="
                                    + remotePublicLocation + ", " + this, e);
                        }
                        // Wait at least T_CONNECT for the connect to succeed.
                        if (waitTimeout(T_CONNECT) && state == P_CB_ACK) {
                            // One last try, lets swap and then try again
                            log.info(this + "CONNECT timeout to " + addr(remotePublicLocation) + ", SWAP");
                            setState(SWAP);
                        }
                        break;
                    }
                    case SWAP: {
                        // swapCount is local to run(), so at most MAX_SWAP_ATTEMPTS = 3 swaps are
                        // tried per worker thread. The fourth SWAP stops.
                        if (swapCount++ < MAX_SWAP_ATTEMPTS) {
                            log.debug(this + "SWAP attempt " + swapCount);
                            // Only the active role sends the swap, and it also waits for the reflector retry.
                            long waitTime = T_SWAP;
                            // Only the current active role sends the swap, and it waits an extra
                            // REFLECTOR_RETRY: 15000 + 75000 = 90000 ms, against 15000 ms for the
                            // passive role.
                            if (role == A_ROLE) {
                                waitTime += REFLECTOR_RETRY;
                                log.debug(this + "SENDING SWAP - swapCount=" + swapCount + ", waitTime=" + waitTime);
                                sendSwap();
                            }
                            // Some other component must change the state out of SWAP during this
                            // wait, or the continuation stops.
                            if (waitTimeout(waitTime) && state == SWAP) {
                                log.warn(this + " SWAP attempt " + swapCount + " timeout, waitTime=" + waitTime + ", STOP");
                                setState(STOP);
                            }
                        } else {
                            log.debug(this + " MAX SWAP ATTEMPTS Exceeded, STOP");
                            setState(STOP);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Make sure an exception doesn't spill out of the worker thread.
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof ConnectException) {
                    log.info("ConnectException, STOP " + e + " " + this + ", bindLocation=" + bindLocation
                            + ", remotePublicLocation=" + remotePublicLocation, e);
                } else if (cause != null && cause instanceof PeerUnavailableException) {
                    log.info("PeerUnavailableException, STOP " + e + " " + this + ", bindLocation=" + bindLocation
                            + ", remotePublicLocation=" + remotePublicLocation, e);
                } else {
                    String msg = "Unhandled Exception, STOP " + e + " " + this + ", bindLocation=" + bindLocation
                            + ", remotePublicLocation=" + remotePublicLocation;
                    log.warn(msg, new DebugException(msg, e, new Object[] { remotePeer, bindLocation, publicLocations }));
                }
                setState(STOP);
            }
        }
        log.debug(this + " STOPPED");

        peer.removeEventListener(listener);

        // Releases any listen still open on the final bind location, whichever state the loop
        // ended in.
        if (bindLocation != null) {
            log.debug(this + "LISTEN cancelled " + bindLocation);
            connector.cancelListen(bindLocation);
        }

        // The rendezvous peer is notified only when the connector reports this continuation as a
        // success.
        boolean succeeded = remotePeer.getNATConnector().finishContinuation(natId);
        if (succeeded && rendezvousPeer != null) {
            TraversalMessage.NATTraversalSuccessMessage traverseMsg = TraversalMessage.NATTraversalSuccessMessage
                    .newBuilder().setConnectedToGuid(remotePeer.getGuid()).build();
            try {
                rendezvousPeer.sendMessage(ProtoFactory.wrapMessage(traverseMsg));
            } catch (PeerException e) {
                log.info("Failed to notify rendezvous peer for NAT success. rendezvous={}", rendezvousPeer);
            }
        }
    }

    @Override
    public String toString() {
        return asString + "[" + getRoleString(role) + "/" + getStateString(state) + "] ";
    }

    /**
     * Listen on connections in order to finish when the remote finally does connect.
     */
    public final class EventListener extends PeerEventAdapter {

        @Override
        public void handleEvent(JoinEvent event) {
            // The remote joined... we are finished.
            if (event.getTargetPeer().getGuid() == remotePeer.getGuid()) {
                log.debug(asString + "setting state to SUCCESS");
                setState(SUCCESS);
            }
        }
    }

    private static final String addr(ILocation loc) {
        return (loc != null ? loc.getFullAddress() : null);
    }

    // Just use the UID generation approach for this
    static final long generateNatId() {
        return UniqueId.generateId();
    }
}
