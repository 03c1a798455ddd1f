/*
 * Drives a MessageConnection through its lifecycle callbacks. On connect, init() configures the
 * connection from the provider: discard flag, queue, a new session with its acceptor flag and
 * socket locations, buffer sizes, overflow, enqueue timeout and the maximum message size. The
 * client listener is then told the session was created. On ready, the provider's security exchange
 * starts if one exists; otherwise the client is told the session is ready. On disconnect, a
 * session is built if none exists, the context's failure exception is attached, and the client and
 * provider are told. Any other connection type raises a RuntimeException.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecurityProvider;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Map;

class MessageConnectionHandler implements IConnectionHandler {
	private final MessageProvider provider;
	private final ISessionListener client;
	/**
	 * May be null (the two-argument constructor passes null); when set, it is copied into every
	 * session this handler creates.
	 */
	private final Map<Object, Object> sessionData;

	MessageConnectionHandler(ISessionListener client, MessageProvider provider) {
		this(client, provider, null);
	}

	MessageConnectionHandler(ISessionListener client, MessageProvider provider, Map<Object, Object> sessionData) {
		this.client = client;
		this.provider = provider;
		this.sessionData = sessionData;
	}

	private final void init(MessageConnection mc) {
		
		// first set discard messages on the connection
		mc.setDiscardMessages(provider.isDiscardMessages());
		
		// set the message queue to be used by the connection
		mc.setMessageQueue(provider.getMessageQueue());
		
		// allow the provider to create the session
		Session s = provider.newSession(mc, client);
		
		// copy any initial session data set on the handler
		if (this.sessionData != null) s.putAll(this.sessionData);
		
		// now do session initialization
		s.setIsAcceptor(mc.getState() == IConnection.CONNECTED_SERVER);
		// Locations are set only when a socket channel exists. The remote location is set only
		// when the socket reports a connected address, since getInetAddress returns null for an
		// unconnected socket.
		Context ctxt = mc.getContext();
		SocketChannel channel = ctxt.getChannel();
		if (channel != null) {
			Socket socket = channel.socket();

			Location local = new Location(socket.getLocalAddress().getHostAddress(), socket.getLocalPort());
			s.setLocalLocation(local);

			if (socket.getInetAddress() != null) {
				Location remote = new Location(socket.getInetAddress().getHostAddress(), socket.getPort());
				s.setRemoteLocation(remote);
			}
		}
		mc.setSession(s);
		
		/*
		 * Set inbound and outbound buffers with values from the provider.
		 * Non-positive values leave the defaults in place.
		 */
		int inboundMessageBufferSize;
		int outboundMessageBufferSize;
		// The session's site-local flag picks which pair of provider sizes applies. For example, a
		// site-local session whose provider returns 0 for the site-local inbound size keeps the
		// connection's default inbound size.
		if (s.isSiteLocal()) {
			inboundMessageBufferSize = provider.getSiteLocalInboundMessageBufferSize();
			outboundMessageBufferSize = provider.getSiteLocalOutboundMessageBufferSize();
		} else {
			inboundMessageBufferSize = provider.getInboundMessageBufferSize();
			outboundMessageBufferSize = provider.getOutboundMessageBufferSize();
		}

		if (inboundMessageBufferSize > 0) {
			mc.setInboundMessageBufferSize(inboundMessageBufferSize);
		}
		if (outboundMessageBufferSize > 0) {
			mc.setOutboundMessageBufferSize(outboundMessageBufferSize);
		}

		// check for priority overflow buffer
		int outboundMessageBufferPriorityOverflow = provider.getOutboundMessageBufferPriorityOverflow();
		// As with the buffer sizes, a value of 0 or less leaves the connection's default
		// unchanged.
		if (outboundMessageBufferPriorityOverflow > 0) {
			mc.setOutboundMessageBufferPriorityOverflow(outboundMessageBufferPriorityOverflow);
		}

		// set the timeout value of the outboundMessageBuffer.enqueue() method
		long outboundEnqueueTimeout = provider.getOutboundEnqueueTimeoutMillis();
		if(outboundEnqueueTimeout > 0) {
			mc.setOutboundMessageBufferEnqueueTimeout(outboundEnqueueTimeout);
		}
		
		// check for a max message size limit
		int maxMessageSize = provider.getMaxMessageSize();
		if (maxMessageSize > 0) {
			mc.setMaxMessageSize(maxMessageSize);
		}
	}

	@Override
	public void connected(IConnection connection) {
		if (connection instanceof MessageConnection) {
			MessageConnection mc = (MessageConnection) connection;
			
			// run the init method
			this.init(mc);
			
			// get the setup session and notify the client
			Session s = mc.getSession();
			// Called after init, so the listener receives a fully configured session.
			client.sessionCreated(s);
		} else {
			throw new RuntimeException("Invalid connection type " + connection.getClass().getName());
		}
	}

	@Override
	public void ready(IConnection connection) {
		if (connection instanceof MessageConnection) {
			MessageConnection mc = (MessageConnection) connection;
			Session s = mc.getSession();
			ISecurityProvider sp = provider.getSecurityProvider();
			// When a security provider exists, the client is not told here that the session is
			// ready.
			if (sp != null) sp.startSecureSessionExchange(s);
			else client.sessionReady(s);
		} else {
			throw new RuntimeException("Invalid connection type " + connection.getClass().getName());
		}
	}

	@Override
	public void disconnected(IConnection connection) {
		if (connection instanceof MessageConnection) {
			MessageConnection mc = (MessageConnection) connection;
			Session s = mc.getSession();
			// A disconnect can arrive before connected() ran, leaving no session, so init builds
			// one and sessionEnded always receives a session.
			if (s == null) {
				init(mc);
				s = mc.getSession();
			}
			// May be null when no IO thread recorded a failure; it is stored as the session's
			// start exception either way.
			Exception startException = connection.getContext().getFailureException();
			s.setStartException(startException);
			client.sessionEnded(s);
			provider.removeSession(s);
		} else {
			throw new RuntimeException("Invalid connection type " + connection.getClass().getName());
		}
	}

}
