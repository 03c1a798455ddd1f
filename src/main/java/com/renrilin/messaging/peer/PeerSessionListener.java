package com.renrilin.messaging.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.event.ConnectFailedEvent;
import com.renrilin.messaging.event.ConnectedEvent;
import com.renrilin.messaging.event.DisconnectedEvent;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.google.common.annotations.VisibleForTesting;

public class PeerSessionListener implements ISessionListener {
	private static final Logger log = LoggerFactory.getLogger(PeerSessionListener.class, "PSL:: ");

	protected final PeerLayer layer;

	/**
	 * A way to skip auto peer identification (should only be used for testing, esp when peer identity is required to be
	 * sent in a later message)
	 */
	private boolean requestIdentity = true;

	public PeerSessionListener(PeerLayer layer) {
		this.layer = layer;
	}

	@VisibleForTesting
	public void setRequestIdentity(boolean requestIdentity) {
		this.requestIdentity = requestIdentity;
	}

	@Override
	public final void sessionCreated(Session s) {
		// Start up the agents that need to be notified as soon as a session is created.
		layer.startDMZAgents(s);
	}

	@Override
	public void sessionReady(Session session) {
		RemotePeer remote = session.getRemotePeer();

		if (remote != null) { // Can be null on incoming connections
			log.trace("Session started for remote={}", remote);
			// setSession returns false when the remote already has a session. A session that is
			// not accepted sends no identity request, yet a ConnectedEvent is still published.
			boolean accepted = remote.setSession(session);

			// If we're commanding the conversation, ask the other side to identify itself.
			if (accepted && session.isInitiator()) {
				if (requestIdentity) {
					requestPeerIdentity(session, remote);
				} else {
					log.warn("Skipping automatic peer identity request. session={}", session);
				}
			} else {
				log.warn("initSession(): Session {} not accepted, one already exists for {}", session.getSessionId(),
						remote);
			}
		} else {
			// On incoming connections the remote peer is filled out later.
			log.trace("initSession(): Session {} started, awaiting remote information.", session.getSessionId());
		}

		log.trace("Publishing ConnectedEvent owner={} remote={}", layer, remote);
		layer.publish(new ConnectedEvent(layer, remote));
	}

	@Override
	public void sessionEnded(Session session) {
		// Agents are torn down first, whatever the remote state, including sessions that never got
		// a remote peer.
		layer.tearDownAgents(session);

		long sessionId = session.getSessionId();
		RemotePeer remote = session.getRemotePeer();

		if (remote != null) {
			layer.getPeerGroup().cancelPeerConnect(remote);

			// A start exception means the connect failed
			if (session.getStartException() != null) {
				if (!remote.isConnected()) {
					try {
						session.close(); // Close out any resources
						remote.setState(RemotePeer.State.DISCONNECTED);
						log.trace("ConnectFailed caused by {}, remote={}", session.getStartException(), remote);
						remote.connectionFailed();
						layer.publish(new ConnectFailedEvent(layer, remote, session.getStartException()));
					} catch (InvalidConnectStateException e) {
						if (remote.isConnected()) {
							log.debug(
									"Invalid connect state...connected during session ended so ignore, remote={}",
									remote);
						} else {
							String msg = "Invalid connect state during sessionEnded after failed connect " + e;
							log.warn(msg, new DebugException(msg, e));
						}
					}
				} else {
					log.debug("Ignored failed connect for connected remote peer, remote={}", remote);
				}
			}

			// If we have a remote peer, but no failed connect, then we're good to disconnect
			else {
				log.trace("Session ended, sessionId={}, session={}, remote={}", sessionId, session, remote);

				// The remote's session is captured before close, so the check below compares
				// against the session the remote held when this one ended.
				Session remotePeerSession = remote.getSession();
				session.close(); // Close out any resources
				try {
					remote.setState(RemotePeer.State.DISCONNECTED);
				} catch (InvalidConnectStateException e) {
					log.warn("Invalid connect state during sessionEnded after being connected {}", e);
				}

				// Only publish if the ended session is still the one attached to the remote peer
				if (remotePeerSession != null && remotePeerSession.getSessionId() == sessionId) {
					layer.publish(new DisconnectedEvent(layer, remote, remotePeerSession));
				}
			}

		}
	}

	@VisibleForTesting
	void requestPeerIdentity(Session session, RemotePeer remote) {
		Location reflectorLocation = null;
		IMessage msg = null;
		if (layer.getReflector() != null) {
			reflectorLocation = layer.getReflector().getExternalLocation();
		}
		try {
			PeerLocation pl = layer.getIdentityLocation();
			// Proto-header sessions get the protobuf identifier and other sessions get
			// IdentifierMessage2. Null locations are left unset in the builder.
			if (session.isUsingProtoMoverHeaders()) {
				HandshakeMessage.IdentifierMessage.Builder builder = HandshakeMessage.IdentifierMessage.newBuilder();
				if (pl != null) {
					builder.setLocation((CoreStructure.PeerLocation) pl.toProtobuf());
				}
				if (remote.getLocation() != null) {
					builder.setTargetLocation((CoreStructure.PeerLocation) remote.getLocation().toProtobuf());
				}
				if (reflectorLocation != null) {
					builder.setReflectorAddress((CoreStructure.Location) reflectorLocation.toProtobuf());
				}
				msg = ProtoFactory.wrapMessage(builder.build());
			} else {
				msg = new IdentifierMessage2(pl, reflectorLocation, remote.getLocation(), null);
			}
			log.debug("Sending initial identity request to {}, msgType={}", remote.getGuid(), msg);
			session.sendMessage(msg);
		} catch (MessagingClosed e) {
			log.warn("MessagingClosed while sending IdentifierMessage2 to {}", remote);
		} catch (Exception e) {
			log.warn("Unable to send IdentifierMessage2 - remote={}", remote, e);
		}
	}
}
