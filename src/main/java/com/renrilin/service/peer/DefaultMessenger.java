/*
 * Delivers protobuf messages through the peer layer after wrapping them with ProtoFactory. A
 * target is tried first by computer guid, then by the split authority guid the PeerNetwork gives
 * for that node, then by the node's destination. Requests go through a BlockingProtoRequester and
 * block until a reply arrives or the timeout ends.
 */
package com.renrilin.service.peer;

import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.google.common.base.Preconditions;
import com.google.protobuf.Message;

import java.util.Collection;

public class DefaultMessenger implements IMessenger {

    private static final Logger log = LoggerFactory.getLogger(DefaultMessenger.class);

    private static final long DEFAULT_TIMEOUT_VALUE = 30000L;

    private final IPeerLayer peerLayer;

    private final PeerNetwork peerNetwork;

    public DefaultMessenger(final IPeerLayer peerLayer, final PeerNetwork peerNetwork) {
        this.peerLayer = peerLayer;

        this.peerNetwork = peerNetwork;
    }

    /**
     * Tries the computer guid first, and if the peer layer reports no delivery, uses a split
     * authority guid. Only when no split authority guid exists is the node's destination tried. If
     * a split authority guid exists, its result is final. A PeerException from the peer layer
     * propagates.
     */
    private boolean send(final ComputerGuid peerGuid, final ProtoWrapper protoWrapper) throws PeerException {
        Preconditions.checkNotNull(peerGuid);

        final boolean sent = peerLayer.sendMessage(peerGuid, protoWrapper);
        if (sent) {
            return true;
        }

        final Long splitPeerGuid = peerNetwork.getSplitAuthorityGuidForNodeGuid(peerGuid);
        if (splitPeerGuid != null) {
            return peerLayer.sendMessage(splitPeerGuid, protoWrapper);
        }

        // if there is no peer tied directly to the computer guid.. look for a peer for this destination.
        final DestinationGuid destinationGuid = peerNetwork.getDestinationForNodeGuid(peerGuid);
        if (destinationGuid != null) {
            return peerLayer.sendMessage(destinationGuid.asPrimitive(), protoWrapper);
        }

        return false;
    }

    /**
     * Uses the same resolution order as the private send and returns the first peer found, or
     * null.
     */
    private RemotePeer getRemotePeer(final ComputerGuid peerGuid) {
        final RemotePeer peer = peerLayer.getPeerGroup().getPeer(peerGuid);
        if (peer != null) {
            return peer;
        }

        final Long splitPeerGuid = peerNetwork.getSplitAuthorityGuidForNodeGuid(peerGuid);
        if (splitPeerGuid != null) {
            return peerLayer.getPeerGroup().getPeer(splitPeerGuid);
        }

        // if there is no peer tied directly to the computer guid.. look for a peer for this destination.
        final DestinationGuid destinationGuid = peerNetwork.getDestinationForNodeGuid(peerGuid);
        if (destinationGuid != null) {
            return peerLayer.getPeerGroup().getPeer(destinationGuid.asPrimitive());
        }

        return null;
    }

    @Override
    public boolean send(final ComputerGuid peerGuid, final Message message) throws PeerException {

        Preconditions.checkNotNull(message);

        return send(peerGuid, ProtoFactory.wrapMessage(message));
    }

    @Override
    public boolean sendDiscardable(final ComputerGuid peerGuid, final Message message) {

        Preconditions.checkNotNull(message);

        try {
            // Uses the discardable wrapping; any PeerException is logged at info level and
            // reported as false.
            return send(peerGuid, ProtoFactory.wrapDiscardableMessage(message));
        } catch (final PeerException e) {
            log.info("Ignoring PeerException for Discardable message {}", e);
            return false;
        }

    }

    @Override
    public boolean safeSend(final ComputerGuid peerGuid, final Message message) {

        Preconditions.checkNotNull(message);

        try {
            return send(peerGuid, message);
        } catch (final PeerException e) {
            log.warn("Unable to send message to {}", peerGuid, e);
            return false;
        }
    }

    @Override
    public int broadcast(final Collection<ComputerGuid> peerGuids, final Message message) {
        Preconditions.checkNotNull(message);

        int numSent = 0;
        // The message is wrapped again for each guid, and only guids whose send returned true are
        // counted; a PeerException just skips that guid.
        for (final ComputerGuid guid : peerGuids) {
            try {
                final boolean sent = send(guid, ProtoFactory.wrapMessage(message));
                if (sent) {
                    numSent++;
                }
            } catch (final PeerException e) {
                log.warn("Unable to send message to {}", guid, e);
            }
        }

        return numSent;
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

        // Relies on ProtoFactory.wrapMessage producing a RequestProtoWrapper for this message,
        // otherwise the cast throws ClassCastException.
        final RequestProtoWrapper requestWrapper = (RequestProtoWrapper) ProtoFactory.wrapMessage(message);

        final BlockingProtoRequester<Response> requester = new BlockingProtoRequester<Response>(peer, requestWrapper);
        // timeoutMillis becomes the requester's wait time, replacing its 60000 ms default.
        requester.setWaitTime(timeoutMillis);

        ResponseProtoWrapper wrappedResponse = requester.sendAndBlock();

        if (wrappedResponse != null) {
            // Unchecked cast: the caller's Response type must match the reply's message type, or a
            // ClassCastException appears where the result is used.
            final Response r = (Response) wrappedResponse.getMessage();
            log.debug("Received blocking response");
            log.trace(r.toString());
            return r;
        } else {
            log.warn("AUTH: response not received for request.");
        }

        return null;
    }

    @Override
    public <Response extends Message> Response sendRequest(final ComputerGuid peerGuid, final Message message) {
        // Applies the default request timeout of 30000 ms.
        return sendRequest(peerGuid, message, DEFAULT_TIMEOUT_VALUE);
    }
}
