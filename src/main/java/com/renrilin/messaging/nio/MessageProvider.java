/*
 * Builds and owns the NIO messaging stack. The constructor reads MessageProviderOptions to
 * configure the connection life cycle manager's channel factory, creates the session manager and
 * incoming message queue, and, when security is enabled, wires a primary security provider with an
 * optional secondary one. listen and openRemoteSession hand the life cycle manager a
 * MessageConnectionHandler that carries this provider. newSession builds each Session and
 * registers it with the session manager. start and stop are synchronized and guarded by the
 * started flag, and stop tears things down in a fixed order: sessions, queue, security provider,
 * then connections.
 */
package com.renrilin.messaging.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.IPeerMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.PeerSessionListener;
import com.renrilin.messaging.peer.SecurePeerSessionListener;
import com.renrilin.messaging.security.DHBlowfishProvider;
import com.renrilin.messaging.security.IPeerIdentityHandshakeProvider;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.messaging.security.SecurityProvider;
import com.renrilin.net.SocketFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.util.Map;
import java.util.Set;

/**
 * Message Provider implementation using a non-blocking I/O socket (NIO) communications layer.
 * 
 */
public class MessageProvider implements IPeerMessageProvider {

	/**
	 * Logger.
	 */
	private final static Logger log = LoggerFactory.getLogger(MessageProvider.class);

    /** Hold provider options. */
    protected final MessageProviderOptions options;

    /** Holds Session Manager. */
    @VisibleForTesting
    public final SessionManager sessionManager;

	/** The connection life cycle manager. */
	private final ConnectionLifeCycleManager connectionLifeCycleManager;

	/** Holds incoming message queue. */
	private final MessageQueue messageQueue;

	/** Holds started state. */
	private boolean started;

	/** Holds the security provider for this message provider. */
	private ISecurityProvider securityProvider;

    /**
     * Set only from options.discardMessages in the constructor, and read by package code through
     * isDiscardMessages.
     */
    private boolean discardMessages = false;

    /**
     * Null when the options carry no handshake provider, which turns the identity handshake off.
     */
    private final IPeerIdentityHandshakeProvider identityHandshakeProvider;

    /**
	 * MessageProvider() construction with default options.
	 */
	public MessageProvider() {
		// Default options leave name null and security off, so securityProvider stays null.
		this(new MessageProviderOptions());
	}

	/**
	 * MessageProvider() construction with the given options.
	 */
	public MessageProvider(MessageProviderOptions options) {
	    log.info("MessageProvider(): options={}", options);
	    this.options = options;

	    // The anticipated unknown ids come from MessageConnection, the same class registered as
	    // the default connection type on the next line.
	    Set<Short> anticipatedUnknownMessageIds = MessageConnection.getAnticipatedUnknownMessageIds();
		this.connectionLifeCycleManager = new ConnectionLifeCycleManager(options.name, anticipatedUnknownMessageIds);
		this.connectionLifeCycleManager.setDefaultConnectionType(MessageConnection.class);
		// Channel factory socket settings are copied from the options unchanged, including the -1
		// buffer-size defaults.
		connectionLifeCycleManager.getChannelFactory().setSocketReceiveBufferSize(options.socketReceiveBufferSize);
		connectionLifeCycleManager.getChannelFactory().setSocketSendBufferSize(options.socketSendBufferSize);
		connectionLifeCycleManager.getChannelFactory().setTrafficClass(options.trafficClass);
		connectionLifeCycleManager.getChannelFactory().setLanTrafficClass(options.siteLocalTrafficClass);
		connectionLifeCycleManager.getChannelFactory().setTcpNoDelay(options.tcpNoDelay);
		sessionManager = new SessionManager(options.watchNetworkInterfaces);
		messageQueue = new MessageQueue(options.name, options.numWorkers);
		// Three layouts are possible. DH only uses the DHBlowfishProvider alone. Otherwise a
		// public-key SecurityProvider is built; with securityProviderPK true (the default) it
		// becomes primary and the DH provider is linked to it, and otherwise DH is primary with
		// the PK provider linked to it.
		if (options.securityEnabled) {
			DHBlowfishProvider dhSP = new DHBlowfishProvider();
			ISecurityProvider sp;
			if (options.securityProviderDHOnly) {
				sp = dhSP;
				log.info("Security provider-{}: DH Only", options.name);
			} else {
				SecurityProvider pkSP = new SecurityProvider(options.keyPair, options.symmetricAlgorithm, options.numSecurityProviderWorkers);
				if (options.securityProviderPK) {
					sp = pkSP;
					pkSP.setDhBlowfishProvider(dhSP);
					log.info("Security provider-{}: primary=PK, secondary=DH", options.name);
				} else {
					sp = dhSP;
					dhSP.setPkSecurityProvider(pkSP);
					log.info("Security provider-{}: primary=DH, secondary=PK", options.name);
				}
			}
			// Assigned only inside this branch, so with security disabled the field stays null;
			// stop checks for that, and setKeyPair relies on security being enabled.
			securityProvider = sp;
		}

		this.identityHandshakeProvider = options.identityHandshakeProvider;

		if (options.discardMessages) {
		    discardMessages = true;
        }
	}

    boolean isDiscardMessages() {
        return discardMessages;
    }

    /**
     * Opens a throwaway socket from the channel factory only to log its default settings, then
     * closes it; any exception is printed rather than thrown.
     */
    public void logSocketDefaults() {
		try {
			Socket socket = connectionLifeCycleManager.getChannelFactory().socket();
			log.info("MessageProvider(): Default Socket settings: {}", SocketFactory.getSocketDetail(socket));
			socket.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ISecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	@Override
	public boolean isSecurityEnabled() {
		return options.securityEnabled;
	}

	@Override
	public boolean isPublicKeySecurityRequired() {
		// True only when security is on and the primary provider is the public-key
		// SecurityProvider, so DH-only and DH-primary setups both return false.
		return this.isSecurityEnabled() && this.getSecurityProvider() instanceof SecurityProvider;
	}

	@Override
	public boolean isIdentityHandshakeEnabled() {
		// A handshake provider alone is not enough, because forceNonSecureSessionListener
		// overrides it; the same result decides whether getSessionListener returns a secure or a
		// plain listener.
		return identityHandshakeProvider != null && !options.forceNonSecureSessionListener;
	}

	@Override
	public IPeerIdentityHandshakeProvider getIdentityHandshakeProvider() {
		return identityHandshakeProvider;
	}
	
	public int getInboundMessageBufferSize() {
		return options.inboundMessageBufferSize;
	}

	public int getOutboundMessageBufferSize() {
		return options.outboundMessageBufferSize;
	}

	public int getOutboundMessageBufferPriorityOverflow() {
		return options.outboundMessageBufferPriorityOverflow;
	}

	public int getSiteLocalInboundMessageBufferSize() {
		return options.siteLocalInboundMessageBufferSize;
	}

	public int getSiteLocalOutboundMessageBufferSize() {
		return options.siteLocalOutboundMessageBufferSize;
	}

	public int getMaxMessageSize() {
		return options.maxMessageSize;
	}

	public long getOutboundEnqueueTimeoutMillis() {
		return options.outboundEnqueueTimeout;
	}

	/**
	 * Change the key pair. This can also be set in the message
	 * provider options.
	 * 
	 * @param keypair
	 *            the keypair to set
	 */
	@Override
	public void setKeyPair(KeyPair keypair) {
		// Precondition: security must be enabled, because securityProvider is only assigned in
		// that case.
		this.securityProvider.setKeyPair(keypair);
	}

	/**
	 * Start the message provider, initialize and start resources.
	 */
	@Override
	public synchronized void start() {
		// Repeat calls are no-ops. The queue is started before the connection life cycle manager.
		if (!started) {
			messageQueue.start();
			connectionLifeCycleManager.start();
			started = true;
		}
	}

	/**
	 * Stop the message provider, shutdown and close resources.
	 */
	@Override
	public synchronized void stop() {
		if (started) {
			// Once started is reset, a later start calls start on the queue and life cycle manager
			// again; a stop on a stopped provider does nothing.
			sessionManager.close();
			messageQueue.close();
			if (securityProvider != null) {
				securityProvider.stop();
			}
			connectionLifeCycleManager.stop();
			started = false;
		}
	}

	/**
	 * Start listening for incoming connections, the listener will be notified
	 * of incoming connected sessions.
	 */
	@Override
	public void listen(ISessionListener listener, ILocation location) throws IOException {
		// Inbound connections get null session data; outbound ones can carry a map through
		// openRemoteSession.
		MessageConnectionHandler handler = new MessageConnectionHandler(listener, this, null);
		connectionLifeCycleManager.listen(handler, location.getAddress(), location.getPort());
	}

	/**
	 * Start a connection attempt with a remote address.
	 */
	@Override
	public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException {
		return openRemoteSession(listener, location, null);
	}

	@Override
	public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData)
			throws IOException {
		// A null bind location sends the request down the connect path that takes no local
		// address.
		return openRemoteSession(listener, location, null, sessionData);
	}

	/**
	 * Start a connection attempt with a remote address.
	 */
	@Override
	public Object openRemoteSession(ISessionListener listener, ILocation location, ILocation bindLocation,
			Map<Object, Object> sessionData) throws IOException {
		IConnectionHandler handler = new MessageConnectionHandler(listener, this, sessionData);
		// The remote address is built from the location's address and port on every call, so each
		// call makes a new connection attempt.
		InetSocketAddress remoteAddress = new InetSocketAddress(location.getAddress(), location.getPort());
		if (bindLocation != null) {
			InetSocketAddress bindAddress = new InetSocketAddress(bindLocation.getAddress(), bindLocation.getPort());
			return connectionLifeCycleManager.connect(handler, remoteAddress, bindAddress);
		}
		return connectionLifeCycleManager.connect(handler, remoteAddress);
	}

	/**
	 * Called when a new session has been created. A new session is created
	 * during opening remote session and receiving a remote session.
	 * 
	 * @param sender
	 *            the IMessageSender object which will be used to send messages
	 *            for this session.
	 */
	Session newSession(IMessageSender sender, ISessionListener listener) {
		Session s = new Session(sender, listener);
		// Each session gets its own MessageFactory, so the type registered below is per session
		// and not shared.
		IMessageFactory factory = new MessageFactory();
		s.setMessageFactory(factory);
		s.setMessageProvider(this);

		// Initialize certain message factories (type id of the class message)
		factory.addType(-32669L, ClassMessage.class);

		// add the session to the session manager.
		sessionManager.addSession(s);

		return s;
	}

	/**
	 * Get the incoming MessageQueue.
	 */
	MessageQueue getMessageQueue() {
		return messageQueue;
	}

	@Override
	public void closeSession(Session session) {
		// Only a session the manager still held gets its connection closed, so a second close, or
		// a close after removeSession, only logs at trace level. The sender is cast to
		// MessageConnection.
		if (sessionManager.removeSession(session)) {
			MessageConnection c = (MessageConnection) session.getMessageSender();
			connectionLifeCycleManager.close(c);
		} else {
			log.trace("Session NOT found when closing - session={}", session);
		}
	}

	@Override
	public ISessionListener getSessionListener(PeerLayer owner) {
		if(isIdentityHandshakeEnabled()) {
			return new SecurePeerSessionListener(owner, getIdentityHandshakeProvider());
		} else {
			return new PeerSessionListener(owner);
		}
	}
	
	@Override
	public void removeSession(Session session) {
		// Unlike closeSession, this drops the session from the manager but leaves its connection
		// open.
		sessionManager.removeSession(session);
	}

	@Override
	public void closeLocal(ILocation location) {
		connectionLifeCycleManager.cancelListen(location.getAddress(), location.getPort());
	}

	/**
	 * The rate figures and the send limit are all read from, or passed to, the connection life
	 * cycle manager's read and write counters.
	 */
	public double getReceiveRate() {
		return connectionLifeCycleManager.getReadRate();
	}

	public double getAverageReceiveRate() {
		return connectionLifeCycleManager.getAverageReadRate();
	}

	public double getSendRate() {
		return connectionLifeCycleManager.getWriteRate();
	}

	public double getAverageSendRate() {
		return connectionLifeCycleManager.getAverageWriteRate();
	}

	public void setSendRateLimit(long bytesPerSecond) {
		connectionLifeCycleManager.setWriteRateLimit(bytesPerSecond);
	}

	public long getSendRateLimit() {
		return connectionLifeCycleManager.getWriteRateLimit();
	}

	public ConnectionLifeCycleManager getConnectionLifeCycleManager() {
		return connectionLifeCycleManager;
	}

	/**
	 * Get the name of this provider.
	 */
	@Override
	public String getName() {
		return options.name;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("MessageProvider[ ");
		buffer.append("started=").append(started);
		// Session count is the session manager's size at the moment of the call.
		buffer.append(", sessions=").append(sessionManager.size());
		buffer.append(" ]");
		return buffer.toString();
	}
}
