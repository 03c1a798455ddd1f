package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.MessageSources;
import com.renrilin.messaging.security.PeerEntity;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.message.FindPeerMessage;
import com.renrilin.peer.message.ILocatorMessage;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerNotFoundMessage;

/**
 * Common Features of Locator.
 *
 */
@Deprecated
public final class LocatorAgent implements IPeerAgent {

	private static final Logger log = LoggerFactory.getLogger(LocatorAgent.class);

	private final MessageReceiverProxy proxy;
	private final PeerLayer layer;

	public LocatorAgent(PeerLayer layer) {
        this.layer = layer;
        // The proxy wraps this agent so its receiveMessage overloads handle locator messages.
        this.proxy = new MessageReceiverProxy(this);
    }

	@Override
	public void sessionStartUp(Session session) throws AgentStartUpException {
		try {
			// All locator messages are routed by their shared interface to the overloads below.
			session.setMessageReceiver(proxy, ILocatorMessage.class);
		} catch (Throwable e) {
			throw new AgentStartUpException("Locator unable receive Peer messages!", e);
		}
	}

	@Override
	public void sessionTearDown(Session session) {
	}

	/**
	 * Find requests are accepted only from endpoint sources.
	 */
	@MessageSources({PeerEntity.ENDPOINT})
	public void receiveMessage(FindPeerMessage message) {
		long peerId = message.getPeerId();

		try {
			ISuperPeerLayer superPeer = layer.getSuperPeer();

			// this is the response message.
			IMessage resultMessage = null;

			// try to find the peer.
			RemotePeer p = layer.getPeerGroup().getPeer(peerId);
			if (p != null) {

				log.debug("LocatorAgent: RemotePeer found. peerId={}, connected={}", peerId, p.isConnected());

				// A known but disconnected peer is reported as not found, the same as an unknown
				// one.
				resultMessage = p.isConnected() ? new PeerFoundMessage(p.getLocation()): new PeerNotFoundMessage(peerId);
			} else if (superPeer != null) {
				// the client asked for a locate find. This peer was not here and so the request has to go upstream
				// to the super peer.
				log.debug("LocatorAgent: RemotePeer not found. Broadcast 'locate peer'. peerId={}", peerId);
				// No reply is sent now; the super peer's answer returns later as a found or
				// not-found message.
				superPeer.locatePeer(peerId, message.getRemoteGuid()); // the response will come back separately
            } else {
            	// no super peer layer, fail message immediately
				log.debug("LocatorAgent: RemotePeer not found. Return 'not found'. peerId={}", peerId);
				resultMessage = new PeerNotFoundMessage(peerId);
            }

			//send message if there's a response
            if(resultMessage != null) {
	            message.getSession().sendMessage(resultMessage);
            }
		}
		catch (Exception e) {
			log.warn("Unable to send back message. request message={}, {}", message, e);
		}
	}

	public void receiveMessage(PeerFoundMessage message) {
		PeerLocator locator = layer.getPeerLocator();
		// Without a locator the result is dropped.
		if (locator != null) {
			locator.update(message);
		}
	}

	public void receiveMessage(PeerNotFoundMessage message) {
		PeerLocator locator = layer.getPeerLocator();
		if (locator != null) {
			locator.update(message);
		}
	}
}
