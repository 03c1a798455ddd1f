/*
 * Completes the identifier handshake for sessions this side opened, accepting each message in
 * either the legacy object form or the protobuf form. The two inner receivers turn both forms into
 * the same inputs and pass them to handleIdentifierMessage or handleIdentifierResponseMessage2. An
 * identifier message goes through identify, which either closes the session or settles on a
 * RemotePeer. A response that is not a duplicate goes to connected, which publishes an IdentEvent
 * and then asks the layer to mark the session as authenticated. sessionStartUp must register the
 * receivers before any handshake message can be dispatched.
 */
package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.event.IdentEvent;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.IIdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.peer.message.IdentifierResponseMessage2;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.google.common.base.Preconditions;

/**
 * The purpose of this agent is to instantiate a connected type of remote peer (peers connected by us, not peers
 * connected to us).
 *
 */
public final class ClientIdentifierAgent implements IPeerAgent, MessageConstants {

    /**
     * Shared with both inner receiver classes, which log through it directly.
     */
    private static final Logger log = LoggerFactory.getLogger(ClientIdentifierAgent.class);

    /**
     * Supplies our own guid, the peer group, our identity location, event publishing and the final
     * authentication call.
     */
    private final PeerLayer layer;

    public ClientIdentifierAgent(PeerLayer layer) {
        this.layer = layer;
    }

    /**
     * Registers one proxy per message family; each proxy picks the receiveMessage overload that
     * matches the type of the incoming message.
     */
    @Override
    public void sessionStartUp(Session session) throws AgentStartUpException {
        try {

            // registers old messages
            MessageReceiverProxy legacyReceiver = new MessageReceiverProxy(new LegacyMessageReceiver(this));
            session.setMessageReceiver(legacyReceiver, IIdentifierMessage.class);

            // registers proto messages
            MessageReceiverProxy protoReceiver = new MessageReceiverProxy(new ProtoMessageReceiver(this));
            // The same proto receiver instance serves both handshake message types, so both
            // registrations share one proxy.
            session.setMessageReceiver(protoReceiver, HandshakeMessage.IdentifierMessage.class);
            session.setMessageReceiver(protoReceiver, HandshakeMessage.IdentifierResponseMessage.class);

        } catch (Throwable e) {
            // Catching Throwable means even an Error during registration surfaces as an agent
            // start-up failure.
            throw new AgentStartUpException("ClientIdentifierAgent unable receive Peer messages!", e);
        }
    }

    /**
     * Only traces, because the agent keeps no state per session.
     */
    @Override
    public void sessionTearDown(Session session) {
        log.trace("ClientIdentifierAgent: sessionTearDown() received");
    }

    /**
     * Turns the checked connect-state exception into an unchecked one so the receiver methods need
     * not declare it.
     */
    private void handleIdentifierMessage(Session session, PeerLocation location, PeerLocation targetLocation) {
        try {
            identify(session, location, targetLocation);
        } catch (InvalidConnectStateException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handleIdentifierResponseMessage2(Session session, RemotePeer remote, Location reflectorAddress, boolean isDuplicate) {

        // In the duplicate branch connected is never called, so this side never authenticates the
        // session.
        if (isDuplicate) {

            // the other endpoint believes we have a duplicate and will close the session
            // this handshake is not complete
            log.warn("DUPID:: Possible duplicate session detected. remote guid={}, old session={}. Delay retry for 5 minutes. Disconnect.",
                remote != null ? remote.getGuid() : "NA",
                session != null ? session.getSessionId() : "NA");

            // remote can be null here, for example when the proto path finds nothing stored on the
            // session.
            if (remote != null) {
                remote.disconnect();

                // mark the peer so the next connect attempt is delayed
                remote.setDuplicateRetry();
            }

        } else {
            // The reflector may be null when the proto response carried no reflector address. No
            // reply message is passed on, because this is the last step of the handshake.
            remote.setReflectorLocation(reflectorAddress);
            connected(remote, null);
        }
    }

    /**
     * The checks run in a fixed order: a null location closes the session, a direct session reuses
     * its existing peer, a connection to ourselves is closed, and a wrong target is closed. Only
     * when all of these pass is a new RemotePeer created.
     */
    private void identify(Session session, PeerLocation location, PeerLocation targetLocation) throws InvalidConnectStateException {
        if (location == null) {
            log.warn("ClientIdentifierAgent: NULL location, closing session - location={}, session={}, targetLocation={}",
                location, session, targetLocation);
            session.close();
            return;
        } else {

            // A direct session already has its peer attached when it is created, for example by
            // DirectRemotePeerSessionListener.sessionCreated.
            RemotePeer peer = session.getRemotePeer();

            if (peer != null && peer.isDirect()) {
                // For a direct session the existing peer is looked up by the target location's id,
                // not by the sender's id.
                long peerId = targetLocation.getPeerId();
                RemotePeer directPeer = layer.getPeerGroup().getPeer(peerId);

                // If the stored peer is not direct, or is not in connecting state, an
                // IllegalStateException propagates out of the receiver.
                if (!directPeer.isDirect()) {
                    throw new IllegalStateException("ClientIdentifierAgent: identify (direct) expected existing direct remote peer: "
                        + directPeer);
                }
                if (!directPeer.isConnecting()) {
                    throw new IllegalStateException(
                        "ClientIdentifierAgent: identify (direct) expected to find remote peer in connecting state: "
                            + directPeer);
                }
                // A direct peer is already known, so no identifier response is sent.
                connected(directPeer, null);
                return;
            }

            long peerId = location.getPeerId();

            // Example: if our guid is 1001 and the incoming location's peer id is also 1001, the
            // session is closed and no RemotePeer is built.
            if (peerId == layer.getGuid()) {
                log.info("ClientIdentifierAgent: Cannot connect to ourself, closing session - remote location={}, session={}",
                    location, session);
                session.close();
                return;
            }

            // A null target skips this check. If the target id is 2002 while our guid is 1001, the
            // session is closed.
            if (targetLocation != null && layer.getGuid() != targetLocation.getPeerId()) {
                log.info("ClientIdentifierAgent: RemotePeer's target location is not us, closing session - remote location={}, session={}",
                    location, session);
                session.close();
                return;
            }

            RemotePeer remote = new RemotePeer(layer, location);
            // The state is set to CONNECTING before the session is attached.
            remote.setState(RemotePeer.State.CONNECTING);

            boolean sessionAccepted = remote.setSession(session);
            // A refused session raises IllegalArgumentException. handleIdentifierMessage does not
            // catch this, so it reaches the receiver.
            Preconditions.checkArgument(sessionAccepted, "Newly created RemotePeer didn't accept incoming session");

            // Our identity location goes back in the response, which peerAuthenticated receives as
            // the message that finishes the handshake.
            IdentifierResponseMessage2 response = new IdentifierResponseMessage2(layer.getIdentityLocation());
            connected(remote, response);
        }
    }

    /**
     * The event is published before authentication. Connect-state, peer and message failures are
     * only logged and never rethrown to the caller.
     */
    private void connected(RemotePeer remote, IMessage authResponseMsg) {
        try {
            layer.publish(new IdentEvent(layer, remote));
            layer.peerAuthenticated(remote.getSession(), authResponseMsg);
        } catch (InvalidConnectStateException icse) {
            log.warn("ClientIdentifierAgent:  connected()- Invalid connect state, skipping connect " + icse);
        } catch (PeerException | MessageException ex) {
            log.warn("ClientIdentifierAgent: connected() - Error marking the session as authorized. {}",
                remote.getSession(), ex);
        }
    }

    /**
     * Legacy messages already carry their session and locations, so this class only extracts them
     * and forwards them to the agent.
     */
    public class LegacyMessageReceiver {
        private ClientIdentifierAgent agent;

        public LegacyMessageReceiver(ClientIdentifierAgent agent) {
            this.agent = agent;
        }

        public void receiveMessage(IdentifierMessage2 message) {
            if (log.isTraceEnabled()) {
                log.trace("ClientIdentifierAgent: received " + message);
            }

            Session session = message.getSession();
            PeerLocation location = message.getLocation();
            PeerLocation targetLocation = message.getTargetLocation();

            agent.handleIdentifierMessage(session, location, targetLocation);

        }

        /**
         * The remote peer comes from the message itself, whereas the proto path reads it from the
         * session.
         */
        public void receiveMessage(IdentifierResponseMessage2 message) {
            if (log.isTraceEnabled()) {
                log.trace("ClientIdentifierAgent: received " + message);
            }

            RemotePeer remote = message.getRemotePeer();
            Session session = message.getSession();
            Location reflector = message.getReflectorAddress();
            boolean isDup = message.isDuplicate();

            agent.handleIdentifierResponseMessage2(session, remote, reflector, isDup);
        }
    }

    /**
     * Converts protobuf handshake messages into the same inputs the legacy path produces.
     */
    public class ProtoMessageReceiver {
        private ClientIdentifierAgent agent;

        public ProtoMessageReceiver(ClientIdentifierAgent agent) {
            this.agent = agent;
        }

        public void receiveMessage(ProtoWrapper wrapper, HandshakeMessage.IdentifierMessage message) {

            Session session = wrapper.getSession();

            // convert the location protos to peer locations.
            PeerLocation location = null;
            PeerLocation targetLocation = null;
            try {

                if (message.hasLocation()) {

                    CoreStructure.PeerLocation locProto = message.getLocation();

                    // A location becomes a SecurePeerLocation when the proto has a transport
                    // public key or the requestable flag. Otherwise it becomes a plain
                    // PeerLocation.
                    if (locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()) {
                        location = new SecurePeerLocation();
                    } else {
                        location = new PeerLocation();
                    }

                    location.fromProtobuf(locProto);
                }

                if (message.hasTargetLocation()) {

                    CoreStructure.PeerLocation locProto = message.getTargetLocation();

                    if (locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()) {
                        targetLocation = new SecurePeerLocation();
                    } else {
                        targetLocation = new PeerLocation();
                    }

                    targetLocation.fromProtobuf(locProto);
                }

            } catch (Exception e) {
                // After a failed conversion location is set to null, so identify closes the
                // session. targetLocation keeps any value converted before the failure.
                ClientIdentifierAgent.log.error("Failed to convert IdentifierMessage proto:", e);
                location = null;
            }

            // A message with no location proto also arrives here with a null location, which leads
            // to the session being closed.
            agent.handleIdentifierMessage(session, location, targetLocation);
        }

        public void receiveMessage(ProtoWrapper wrapper, HandshakeMessage.IdentifierResponseMessage message) {

            try {
                Session session = wrapper.getSession();
                // Reads the RemotePeer stored on the session under the shared key; the cast
                // assumes that stored value is a RemotePeer.
                RemotePeer remote = (RemotePeer) session.get(IRemotePeerAdapter.REMOTE_PEER_SESSION_KEY);
                Location reflector = null;
                boolean isDup = message.getIsDuplicate();

                // reflector stays null when the response has no reflector address.
                if (message.hasReflectorAddress()) {
                    reflector = new Location();
                    reflector.fromProtobuf(message.getReflectorAddress());
                }

                agent.handleIdentifierResponseMessage2(session, remote, reflector, isDup);

            } catch (Exception e) {
                // The try also wraps the handler call, so exceptions raised while handling the
                // response are logged here under the conversion message and swallowed.
                ClientIdentifierAgent.log.error("Failed to convert IdentifierMessage proto:", e);
            }
        }
    }
}
