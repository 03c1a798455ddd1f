/*
 * Handles the three NAT traversal signalling messages (invite, callback, swap) and logs
 * traversal-success reports. sessionStartUp must run first: it registers this agent with the
 * session through one MessageReceiverProxy for NATMessage and NATTraversalSuccessMessage. Each NAT
 * message goes through the same first step: when its target guid is not this layer's own guid, the
 * message is relayed unchanged through PeerLayer.sendMessage. Otherwise the RemotePeer is found
 * and the NATContinuation with the message's natId is fetched from its NATConnector, then its role
 * and state are advanced. The agent keeps no state of its own; all traversal state lives in those
 * continuations.
 */
package com.renrilin.messaging.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.NATCallbackMessage;
import com.renrilin.peer.message.NATInviteMessage;
import com.renrilin.peer.message.NATMessage;
import com.renrilin.peer.message.NATSwapMessage;
import com.renrilin.protos.shared.connect.TraversalMessage;

public class NATAgent implements IPeerAgent {

    private static final Logger log = LoggerFactory.getLogger(NATAgent.class);

    /**
     * Supplies this peer's own guid for the relay check, the peer group for lookups, and the send
     * path for relaying.
     */
    private final PeerLayer layer;

    /*internal*/NATAgent(PeerLayer layer) {
        this.layer = layer;
    }

    /**
     * One proxy instance serves both registrations; any Throwable, including runtime errors, is
     * wrapped so callers see only AgentStartUpException.
     */
    public void sessionStartUp(Session session) throws AgentStartUpException {
        try {
            MessageReceiverProxy proxy = new MessageReceiverProxy(this);
            session.setMessageReceiver(proxy, NATMessage.class);

            // also receive traversal success reports
            session.setMessageReceiver(proxy, TraversalMessage.NATTraversalSuccessMessage.class);
        } catch (Throwable e) {
            throw new AgentStartUpException("NATAgent unable receive Peer messages!", e);
        }
    }

    public void sessionTearDown(Session session) {
        // nothing to do
    }

    /**
     * An invite either starts a passive continuation on this side or advances one that already
     * exists for the same natId.
     */
    public void receiveMessage(NATInviteMessage message) {
        long targetId = message.getTargetPeerId();
        // If the message is addressed to another peer, this node acts only as a relay; a failed
        // relay is logged and the message is dropped, with no retry and no reply.
        if (targetId != layer.getGuid()) {
            log.trace("NATAgent-INVITE: Relaying from {} to {}", message.getRemoteGuid(), targetId);
            try {
                layer.sendMessage(targetId, message);
            } catch (PeerUnavailableException e) {
                log.trace("NATAgent-INVITE: Peer unavailable for relay - targetId={}", targetId);
            } catch (PeerException e) {
                log.warn("NATAgent-INVITE: Unhandled Exception", e);
            }
        } else {
            long natId = message.getNatId();
            SecurePeerLocation publicLocation = new SecurePeerLocation(message.getPublicLocation());

            log.trace("NATAgent-INVITE: Received [{}] from {}, {}", natId, publicLocation, message);
            // The peer is looked up or registered by the public location carried in the invite,
            // not by sender guid.
            RemotePeer remote = layer.getPeerGroup().addPeerFromLocation(publicLocation);
            if (!remote.isConnected()) {
                NATConnector natConnector = remote.getNATConnector();
                NATContinuation c = natConnector.getContinuation(natId);
                // A null result means no continuation with this natId is known here, so the invite
                // opens a new passive one.
                if (c == null) {
                    try {
                        c = natConnector.startPassiveContinuation(natId, message.getRemotePeer(), publicLocation);
                        // startContinuation returns null when addContinuation rejects the new
                        // continuation, for a duplicate natId or too many running ones with the
                        // same guid and role.
                        if (c == null) {
                            log.warn("NATAgent-INVITE: FAILED TO START PASSIVE NAT! Already running for remote=" + remote);
                        }
                    } catch (InvalidConnectStateException e) {
                        // log as a debug if it's because we're are already connected
                        if (remote.isConnected()) {
                            // The peer may have become connected between the isConnected check
                            // above and this start attempt; that case is expected, so it is logged
                            // at debug rather than warn.
                            log.debug("NATAgent-INVITE: Invalid connect state...already connected, skipping passive NAT for remote=" + remote);
                        } else {
                            String msg = "NATAgent-INVITE: Invalid connect state, skipping traversal start " + e;
                            log.warn(msg, new DebugException(msg, e));
                        }
                    }
                } else {
                    // The location is updated before the stopped check, so even a stopped
                    // continuation records the latest public location.
                    c.setRemotePublicLocation(publicLocation);
                    if (c.isStopped()) {
                        log.info("NATAgent-INVITE: NATContinuatiuon already STOPPED " + c + ", remote " + remote);
                    } else {
                        // have active NAT
                        if (c.getState() == 3) {
                            // A continuation in state 3 moves to state 4; role is left unchanged.
                            c.setState((byte) 4);
                        } else if (c.getRole() == 0 && c.getState() == 9) {
                            // active side switches to passive
                            c.setRole((byte) 1);
                            // An active continuation (role 0) in state 9 becomes passive (role 1)
                            // in state 6; any other role and state combination is only logged and
                            // the continuation is left as it was.
                            c.setState((byte) 6);
                        } else {
                            log.warn("NATAgent-INVITE: " + "Illegal INVITE message - " + "c=" + c + ", remote=" + remote);
                        }
                    }
                }
            } else {
                log.info("NATAgent-INVITE: " + "Already connected - remote=" + remote);
            }
        }
    }

    /**
     * Unlike an invite, a callback never creates a continuation: the peer must already be
     * traversing and hold one with this natId.
     */
    public void receiveMessage(NATCallbackMessage message) {
        long targetId = message.getTargetPeerId();
        if (targetId != layer.getGuid()) {
            log.trace("NATAgent-CALLBACK: Relaying from {} to {}", message.getRemoteGuid(), targetId);
            try {
                layer.sendMessage(targetId, message);
            } catch (PeerUnavailableException e) {
                log.trace("NATAgent-CALLBACK: Peer unavailable for relay - targetId={}", targetId);
            } catch (PeerException e) {
                log.warn("NATAgent-CALLBACK: Unhandled Exception", e);
            }
        } else {
            long natId = message.getNatId();
            SecurePeerLocation publicLocation = new SecurePeerLocation(message.getPublicLocation());

            log.trace("NATAgent-CALLBACK: Received [{}] from {}, {}", natId, publicLocation, message);
            RemotePeer remote = layer.getPeerGroup().addPeerFromLocation(publicLocation);
            if (remote.isTraversing()) {
                NATContinuation c = remote.getNATConnector().getContinuation(natId);
                if (c != null) {
                    c.setRemotePublicLocation(publicLocation);
                    if (c.isStopped()) {
                        log.info("NATAgent-CALLBACK: NATContinuatiuon already STOPPED " + c + ", remote " + remote);
                    } else {
                        // only the passive side handles this
                        if (c.getRole() == 1) {
                            // Only a passive continuation (role 1) acts on a callback, moving to
                            // state 8; an active one is logged and left untouched.
                            c.setState((byte) 8);
                        } else {
                            log.info("NATAgent-CALLBACK: Illegal NATContinuatiuon " + c + ", remote " + remote);
                        }
                    }
                } else {
                    log.warn("NATAgent-CALLBACK: NO Continuation! - remote=" + remote);
                }
            } else {
                log.info("NATAgent-CALLBACK: RemotePeer is NOT traversing! - remote=" + remote);
            }
        }

    }

    /**
     * A swap turns a passive continuation active, or stops a continuation that is not passive.
     */
    public void receiveMessage(NATSwapMessage message) {
        long targetId = message.getTargetPeerId();
        if (targetId != layer.getGuid()) {
            log.trace("NATAgent-SWAP: Relaying from {} to {}", message.getRemoteGuid(), targetId);
            try {
                layer.sendMessage(targetId, message);
            } catch (PeerUnavailableException e) {
                log.trace("NATAgent-SWAP: Peer unavailable for relay - targetId={}", targetId);
            } catch (PeerException e) {
                log.warn("NATAgent-SWAP: Unhandled Exception", e);
            }
        } else {
            long natId = message.getNatId();
            long sourceId = message.getSourceId();

            log.trace("NATAgent-SWAP: Received [{}] from {}, {}", natId, sourceId, message);
            // The peer is looked up by the sender's source id instead of a location, so a swap
            // from an unknown peer finds null and is dropped.
            RemotePeer remote = layer.getPeerGroup().getPeer(sourceId);
            if (remote != null) {
                if (remote.isTraversing()) {
                    NATContinuation c = remote.getNATConnector().getContinuation(natId);
                    if (c != null) {
                        if (c.isStopped()) {
                            log.info("NATAgent-SWAP: NATContinuation already STOPPED " + c + ", " + remote);
                        } else {
                            if (c.getRole() == 1) {
                                // passive -> active
                                c.setRole((byte) 0);
                                // Passive (role 1) becomes active (role 0) in state 2.
                                c.setState((byte) 2);
                            } else {
                                log.info("NATAgent-SWAP: Illegal NATContinuation " + c + ", " + remote);
                                // stop this thang
                                c.setState((byte) 1);
                            }
                        }
                    } else {
                        log.warn("NATAgent-SWAP: NO Continuation! - remote=" + remote);
                    }
                } else {
                    log.info("NATAgent-SWAP: RemotePeer is NOT traversing! - remote=" + remote);
                }
            } else {
                log.info("NATAgent-SWAP: Illegal RemotePeer reference for " + sourceId + ", remote is " + remote);
            }
        }
    }

    // only logs the reported traversal success
    public void receiveMessage(ProtoWrapper wrapper, TraversalMessage.NATTraversalSuccessMessage message) {
        // Records who reported the success and the peer it reached; no peer or continuation state
        // changes here.
        log.info("NATAgent: Success reported by client {} for NAT connection to {}", wrapper.getRemoteGuid(),
                message.getConnectedToGuid());
    }

}
