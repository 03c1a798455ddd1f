package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.IdentifierResponseMessage2;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;

/**
 * The job of this ASessionWork class is to find old, duplicate sessions and wait for them to be disconnected. Once
 * disconnected, the new, authorized session is used.
 * <p>
 * If the old, duplicate session does NOT begin to disconnect, this work will forcefully disconnect it, then orphan the
 * old remote peer if is does not respond.
 * <p>
 * If the old remote does not exist, is not connected, of cannot be disconnected, adopt the new session.
 *
 */
class DuplicateSessionWorker extends ASessionWork {

    /**
     * Every log line gets the DUPID prefix so duplicate resolution can be followed in the logs.
     */
    private static final Logger log = LoggerFactory.getLogger(DuplicateSessionWorker.class, "DUPID:: ");

    private final Session newSession;
    private final RemotePeer oldRemote;
    private final IMessage authFinishMessage;
    private final PeerLayer layer;

    public enum Config {
        /**
         * The maximum number of milliseconds to wait for an old session to disconnect
         */
        DISCONNECT_WAIT("code42.messaging.dupid.disconnect.wait.ms", 5000),

        /**
         * The number of milliseconds to sleep in a loop while waiting for duplicate disconnects
         */
        POLLING_FREQ("code42.messaging.dupid.polling.freq.ms", 100),

        ;

        public final String propName;
        private final int defValue;

        Config(String propName, int value) {
            this.propName = propName;
            this.defValue = value;
        }

        public int getValue() {
            // Read on each call, so changes to the property apply to the next wait without a
            // restart.
            return SystemProperties.getOptionalInt(propName, defValue);
        }
    }

    public DuplicateSessionWorker(Session newSession, RemotePeer oldRemote, IMessage authFinishMessage, PeerLayer layer) {
        super("DUPID-Work", newSession);

        this.newSession = newSession;
        this.oldRemote = oldRemote;
        this.authFinishMessage = authFinishMessage;
        this.layer = layer;
    }

    @Override
    public void performWork() {
        RemotePeer newRemote = newSession.getRemotePeer();
        if (newRemote == null) {
            // something has gone terribly wrong
            log.warn("Could not find remote peer on new session. Disconnecting new.");
            newSession.close();
            return;
        }

        // With no live old peer there is nothing to resolve, and the new session is authenticated
        // at once.
        if (oldRemote == null || oldRemote.isDisconnected()) {
            // there is no old session and no duplicate work to do, continue
            log.info("Duplicate peer not found, finishing peer authentication. oldRemote={}, newRemote={}", oldRemote, newRemote);
            handlePeerAuthorized();
            return;
        }

        // An old peer still in CONNECTING has no established session, so it is cancelled rather
        // than waited on.
        if (oldRemote.isConnecting()) {
            // there is an old session, but it remains only in connecting state. Clean it up and use the new one
            cleanupConnectingStateDuplicate();
            handlePeerAuthorized();
            return;
        }

        if (newSession.getRemoteIdentity().isServer()) {
            log.warn("Duplicate server identity. Are you using the correct type of guid? oldRemote={}, newRemote={}", oldRemote, newRemote);
        }

        log.info("Disconnect old session in duplicate resolution. oldRemote={}, newRemote={}, peer-layer={}", oldRemote, newRemote, layer);

        // The duplicate message tells the other end to drop its old session; a send failure still
        // falls through to the wait and forced disconnect.
        try {
            // Send a duplicate disconnect message to signal to the other end of the pipe.
            // If this fails we continue the duplicate session work process.
            oldRemote.sendMessage(buildDuplicateMessage());
        } catch (PeerException e) {
            log.warn("Failed to send duplicate disconnect message to {}. Continuing duplicate session work.", oldRemote, e);
        }

        boolean disconnected = waitForRemoteDisconnect(oldRemote);
        if (disconnected) {
            handlePeerAuthorized();
            return;
        }

        log.warn("Timed out waiting for old session to disconnect. Forcefully disconnecting and authenticating the new one. oldRemote={}, newRemote={}", oldRemote, newRemote);

        // A forced disconnect gets one more full wait window; with defaults the worst case is
        // about 5000 + 5000 ms before orphaning.
        oldRemote.disconnect();

        disconnected = waitForRemoteDisconnect(oldRemote);
        if (!disconnected) {
            // the remote is unresponsive and has not disconnected.
            // orphan the remote peer to prevent creating a disconnected remote peer
            orphanRemotePeer(oldRemote);
        }

        // The new session is authenticated on every path that reaches this point, whatever
        // happened to the old peer.
        handlePeerAuthorized();
    }

    private void orphanRemotePeer(RemotePeer oldRemote) {
        log.warn("Orphaning non-responsive old remote peer from peer group. oldRemote={}", oldRemote);
        layer.getPeerGroup().removeAndDisconnectPeer(oldRemote.getGuid());
    }

    private void cleanupConnectingStateDuplicate() {
        Preconditions.checkArgument(oldRemote.isConnecting());
        log.info("Cleaning up duplicate peer in CONNECTING state. oldRemote={}", oldRemote);
        // this duplicate is stuck in CONNECTING, but we can now punt it.
        layer.getConnector().cancelConnect(oldRemote);
        layer.getPeerGroup().disconnectPeer(oldRemote.getGuid());
    }

    /**
     * @param oldRemote
     *            the remote peer to wait for
     * @return true if the remote disconnected before the maximum wait expired
     */
    private boolean waitForRemoteDisconnect(RemotePeer oldRemote) {

        Stopwatch sw = new Stopwatch();
        int maxWait = Config.DISCONNECT_WAIT.getValue();
        int pollingWait = Config.POLLING_FREQ.getValue();

        // Disconnect is checked before the first sleep, so an already disconnected peer returns
        // with no delay. With defaults there are about 50 polls of 100 ms.
        do {
            log.trace("Checking for duplicate session disconnect... remote={}", oldRemote);

            if (oldRemote.isDisconnected()) {
                log.info("Old remote disconnected after {}. oldRemote={}", sw, oldRemote);
                return true;
            }

            try {
                Thread.sleep(pollingWait);
            } catch (InterruptedException e) {
                // interrupted, stop waiting
                return false;
            }

        } while (sw.getElapsed() < maxWait);
        return false;
    }

    private void handlePeerAuthorized() {
        // The new session must still be open; it may have closed during the waits, and then this
        // throws.
        Preconditions.checkArgument(!newSession.isClosed());

        log.debug("Finishing peer authentication of new session {}", newSession);

        // Finish the authorization handshake with the identifier agent and kick off other agents
        try {
            // Any failure to finish authentication closes the new session instead of leaving it
            // half-authorized.
            layer.peerAuthenticated(newSession, authFinishMessage);
        } catch (MessageException e) {
            log.warn("Failed to finish authentication of new session {}", newSession);
            newSession.close();
        } catch (PeerException e) {
            log.warn("Failed to finish authenticate of new session {}", newSession);
            newSession.close();
        }
    }

    private IdentifierResponseMessage2 buildDuplicateMessage() {
        // Only the duplicate flag is set; the receiving side reads nothing else when it is true.
        IdentifierResponseMessage2 msg = new IdentifierResponseMessage2();
        msg.setDuplicate(true);
        return msg;
    }
}
