/*
 * Looks up the cluster authority's computer guid from the PeerNetwork again on every call and
 * passes each message to the AuthorizedMessageSender for that guid. Peer resolution, authorization
 * waits and logging of failures all happen in that sender.
 */
package com.renrilin.service.peer;

import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.peer.exception.PeerException;
import com.google.protobuf.Message;

/**
 * A helper class to allow services to easily send messages to the cluster authority.
 * 
 */
public class AuthorityMessenger {

    private final AuthorizedMessageSender messenger;

    private final PeerNetwork peerNetwork;

    public AuthorityMessenger(final AuthorizedMessageSender messenger, final PeerNetwork peerNetwork) {
        this.messenger = messenger;

        this.peerNetwork = peerNetwork;
    }

    private ComputerGuid getAuthority() {
        return peerNetwork.getAuthority().getGuid();
    }

    /**
     * Uses the sender's two-argument form, so authorization is bounded by its 30000 ms default;
     * returns null if the authority is unknown or cannot be authorized.
     */
    public <Response extends Message> Response sendRequest(final Message message) {
        return messenger.sendRequest(getAuthority(), message);
    }

    public void sendMessage(final Message message) throws PeerException {
        messenger.send(getAuthority(), message);
    }

    /**
     * Never throws PeerException; failures are only logged by safeSend and its boolean result is
     * discarded.
     */
    public void safeSendMessage(final Message message) {
        messenger.safeSend(getAuthority(), message);
    }
}
