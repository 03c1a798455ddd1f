package com.renrilin.messaging.peer;

import com.renrilin.event.IListener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.api.ApiVersionAgent;
import com.renrilin.messaging.event.JoinEvent;
import com.renrilin.messaging.event.PeerEvent;
import com.renrilin.messaging.security.IPeerIdentityHandshakeProvider;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.messaging.security.PeerEntity;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The Peer abstraction that provides access to all peer functionality.<br/>
 * The peer provides an representation of this client in the messaging system. It interacts with other peers on the
 * network, and offers clients a connection point to the rest of these resources.
 * <p>
 * You should consider the Peer to be the entire abstraction of this client within the rest of the network (the
 * PeerGroup is a sublayer of a peer). It offers access to its {@link PeerGroup} and {@link ISuperPeerLayer}
 * interfaces.
 */
public class PeerLayer implements IPeerLayer {
	private static final String DEFAULT_PEER_GROUP = "DefaultGroup";
	private static final Logger log = LoggerFactory.getLogger(PeerLayer.class);

	private final String layerName = getClass().getSimpleName();
	private final QueuePublisher publisher;
	private final PeerGroup peerGroup;
	protected final IdentifierAgentFactory identifierAgentFactory;
	private ISuperPeerLayer superPeer;
	private final PeerLocator locator;

	private final PeerAgentList agentList;
	private final Reflector reflector;
	private PeerLocation identityLocation;

	private final BackgroundWorkQueue workQueue;

	private final IPeerIdentityHandshakeProvider peerIdent;

	PeerLayer(PeerLocation defaultLocation, IMessageProvider defaultProvider,
			IdentifierAgentFactory identifierAgentFactory) {
		this(DEFAULT_PEER_GROUP, defaultLocation, defaultProvider, identifierAgentFactory, Collections.EMPTY_LIST);
	}

	PeerLayer(String name, PeerLocation defaultLocation, IMessageProvider msgProvider,
			IdentifierAgentFactory identifierAgentFactory, List<Class<? extends IPeerAgent>> excludedDMZAgents) {

		// A null group name falls back to the default, so the publisher, work queue and peer group
		// are always named.
		name = name == null ? DEFAULT_PEER_GROUP : name;

		this.publisher = new QueuePublisher(name);

		// The peer group is created and started before the agents are registered. The identifier
		// agent factory gets this layer when initAgents runs.
		peerGroup = new PeerGroup(name, this, defaultLocation, msgProvider);
		peerGroup.start();
		this.identifierAgentFactory = identifierAgentFactory;
		locator = new PeerLocator(this, 2000);
		reflector = new Reflector("Peer-Reflector");

		peerIdent = msgProvider.getIdentityHandshakeProvider();

		agentList = new PeerAgentList();
		// initAgents is overridable and runs from the constructor. An override therefore runs
		// before workQueue is assigned and must not enqueue work.
		initAgents(msgProvider, excludedDMZAgents);
		// Worker counts come from system properties. By default one worker starts and the queue
		// may grow to two.
		int numWorkers = SystemProperties.getOptionalInt(Property.IDENTIFIER_NUM_WORKERS, 1);
		int maxWorkers = SystemProperties.getOptionalInt(Property.IDENTIFIER_MAX_WORKERS, 2);
		workQueue = new BackgroundWorkQueue(name, numWorkers);
		workQueue.setMaxWorkers(maxWorkers);
	}

	void enqueueWork(ASessionWork work) {
		workQueue.enqueue(work);
	}

	/**
	 * These agents are common across any entity that will be 'peer to peer' connectible. If your object HASA PeerLayer
	 * instance and want these agents, then over-ride this method and call this method in the over-ridden version. Add
	 * the agents that are required for the object to offer whichever peer functionality it requires.
	 */
	protected void initAgents(IMessageProvider msgProvider, List<Class<? extends IPeerAgent>> excludedAgents) {
		IPeerIdentityHandshakeProvider handshake = msgProvider.getIdentityHandshakeProvider();
		ISecurityProvider securityProvider = msgProvider.getSecurityProvider();
		IPeerAgent apiAgent = new ApiVersionAgent();
		try {
			// All the built-in agents go into the DMZ list, so they start when the session is
			// created, ahead of authentication. One duplicate ends the whole try block, so the
			// agents after it are not added.
			addAgent(identifierAgentFactory.create(this, handshake), true, excludedAgents);
			addAgent(new LocatorAgent(this), true, excludedAgents);
			addAgent(new NATAgent(this), true, excludedAgents);
			// The security and API agents are registered only when present. Their classes can
			// still be excluded through excludedAgents like any other agent.
			if (securityProvider != null) {
				addAgent(securityProvider, true, excludedAgents);
			}
			if (apiAgent != null) {
				addAgent(apiAgent, true, excludedAgents);
			}
		} catch (AgentExistsException e) {
			log.warn("Duplicate agent found in Peer constructor! {}", e.getMessage());
		}
	}

	ISuperPeerLayer getSuperPeer() {
		return superPeer;
	}

	/**
	 * Close any active connections.
	 */
	@Override
	public void close() {
		// Shutdown order is the event publisher first, then the reflector, the peer group and the
		// work queue. Any duplicate-session work still queued is closed last.
		publisher.close();
		reflector.stop();
		peerGroup.stop();
		workQueue.close();
	}

	/**
	 * Get the peer-to-peer connector.
	 * <p>
	 * This <b>connection</b> of Peers should be kept as a set of acquaintances the current peer has established, and be
	 * cautious in growing too big.
	 */
	public PeerConnector getConnector() {
		return getPeerGroup().getConnector();
	}

	PeerLocator getPeerLocator() {
		return locator;
	}

	void tearDownAgents(Session session) {
		agentList.tearDownAgents(session);
	}

	void startDMZAgents(Session session) {
		startDMZAgents(session, Collections.<Class<? extends IPeerAgent>> emptySet());
	}

	void startDMZAgents(Session session, Set<Class<? extends IPeerAgent>> excludes) {
		agentList.startUpDMZAgents(session, excludes);
	}

	void startRegularAgents(Session session) {
		agentList.startUpRegularAgents(session, Collections.<Class<? extends IPeerAgent>> emptySet());
	}

	void startRegularAgents(Session session, Set<Class<? extends IPeerAgent>> excludes) {
		agentList.startUpRegularAgents(session, excludes);
	}

	void setSuperPeer(ISuperPeerLayer p) {
		superPeer = p;
	}

	synchronized Reflector getReflector() {
		return reflector;
	}

	/**
	 * Get the guid for the peer.
	 * 
	 * @return Assigned guid of this peer.
	 */
	@Override
	public long getGuid() {
		return peerGroup.getLocation().getPeerId();
	}

	/**
	 * If an identity location has been explicitly set, then return that. Otherwise return the location of the peer.
	 */
	public PeerLocation getIdentityLocation() {
		// Falls back to the live location, so callers never see a null here while the peer group
		// has a location.
		return identityLocation != null ? identityLocation : getLocation();
	}

	/**
	 * Precondition: If set, this location should contain the same peer-id as the peer layer's current location.
	 */
	public void setIdentityLocation(PeerLocation identityLocation) {
		this.identityLocation = identityLocation;
	}

	/**
	 * Sends a message to a remote peer. If the remote is not in our peer group then we attempt to proxy it through a
	 * supernode.
	 * 
	 * @return true if we sent a message to the destination, otherwise false. Note that true does not mean the message
	 *         was delivered.
	 */
	@Override
	public boolean sendMessage(ComputerGuid uid, IMessage message) throws PeerException {
		return sendMessage(uid.asPrimitive(), message);
	}

	@Override
	public boolean sendMessage(long uid, IMessage message) throws PeerException {
		boolean sent = false;
		RemotePeer target = getPeerGroup().getPeer(uid);
		if (target != null) {
			target.sendMessage(message);
			sent = true;
		} else if (superPeer != null) {
			superPeer.sendMessage(uid, message);
			sent = true;
		}
		return sent;
	}

	/**
	 * Without a super peer the proxy, broadcast, authorization and cache calls below do nothing
	 * and raise no error.
	 */
	public void sendProxyMessage(long uid, IMessage message) throws PeerException {
		if (superPeer != null) {
			superPeer.proxyMessage(uid, message);
		}
	}

	public void sendBroadcastMessage(IMessage message) throws PeerException {
		if (superPeer != null) {
			superPeer.broadcastMessage(message);
		}
	}

	public void sendPeerAuthorizedMessage(long guid) throws PeerException {
		if (superPeer != null) {
			superPeer.peerAuthorized(guid);
		}
	}

	public void clearSuperPeerCache() {
		if (superPeer != null) {
			superPeer.clearPeerCache();
		}
	}

	/**
	 * Gets the peer's location (information about current connectivity)
	 * 
	 * @return {@link PeerLocation}
	 */
	public PeerLocation getLocation() {
		return getPeerGroup().getLocation();
	}

	/**
	 * Add an agent to the peer.
	 * <p>
	 * This agent has no precedence over other agents.
	 */
	public void addRegularAgent(IPeerAgent agent) throws AgentExistsException {
		addAgent(agent, false);
	}

	/**
	 * @see PeerLayer#addRegularAgent(IPeerAgent)
	 */
	public void addDMZAgent(IPeerAgent agent) throws AgentExistsException {
		addAgent(agent, true);
	}

	protected void addAgent(IPeerAgent agent, boolean addToDMZ) throws AgentExistsException {
		if (addToDMZ) {
			agentList.addDMZAgent(agent);
		} else {
			agentList.addRegularAgent(agent);
		}
	}

	protected void addAgent(IPeerAgent agent, boolean addToDMZ, List<Class<? extends IPeerAgent>> excludes)
			throws AgentExistsException {
		// Exclusion matches the exact runtime class, so subclasses of an excluded agent class are
		// still added.
		if (excludes.contains(agent.getClass())) {
			log.warn("Agent {} excluded from the agent list, skipping addAgent()", agent);
		} else {
			addAgent(agent, addToDMZ);
		}
	}

	public void listen() throws PeerException {
		peerGroup.listen();

	}

	public void listen(PeerLocation location) throws PeerException {
		peerGroup.listen(location);

	}

	public boolean cancelListen() {
		return peerGroup.cancelListen();
	}

	/**
	 * Starts the reflector service
	 * 
	 * @param address Local address (IP address / Port) to which the reflector service should be bound.
	 */
	public void startReflector(InetSocketAddress address) {
		startReflector(address, null);
	}

	/**
	 * Either argument may be null. A null address sets only the external location, and a listen
	 * failure is logged rather than thrown.
	 */
	public void startReflector(InetSocketAddress address, Location externalLocation) {
		try {
			if (externalLocation != null) {
				reflector.setExternalLocation(externalLocation);
				log.info("{} Set reflector externalLocation to {}", this, externalLocation);
			}
			if (address != null) {
				reflector.listen(address);
				log.info("{} Started reflector services on {}", this, address);
			}
		} catch (IOException e) {
			log.warn("Unable to start reflector service! {}", e);
		}
	}

	public IListener addEventListener(IListener listener, Class<?> eventClassType) {
		publisher.addListener(listener, eventClassType);
		return listener;
	}

	public void removeEventListener(IListener listener) {
		publisher.removeListener(listener);
	}

	public boolean removeEventListener(IListener listener, Class<?> eventClass) {
		return publisher.removeListener(listener, eventClass);
	}

	public void publish(PeerEvent event) {
		publisher.send(event);
	}

	/**
	 * The peer can have multiple connections to peers via the PeerGroup instance, which is most useful if you want to
	 * broadcast messages to all connected peers.
	 * 
	 * @return The PeerGroup instance of the peer.
	 */
	@Override
	public PeerGroup getPeerGroup() {
		return peerGroup;
	}

	/**
	 * This applies to the peer in general, regardless of it being a server or client. Subclasses may use it to refuse
	 * peers of unwanted entity types; this implementation allows all of them.
	 * 
	 * Keep in mind that the peer in question may not be a direct connection, and so is not fully authenticated at this
	 * moment.
	 * 
	 * @return True if the given entityType is allowed to connect; otherwise false.
	 */
	public boolean isPeerTypeAllowed(PeerEntity peerType) {
		return true;
	}

	/**
	 * This method serves as a way to find how a remote peer can be delivered to us (through NAT reflection)
	 * 
	 * @return Returns array of RemotePeer instances that can be used to rendezvous between two remote peers.
	 */
	public RemotePeer[] findReflectorRendezvousPeers(RemotePeer remote) {
		return locator.findRendezvousPeers(remote.getGuid(), true);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.getClass().getSimpleName());
		buffer.append("@").append(this.hashCode());
		// The location is appended straight after the hash code with no separator.
		buffer.append(peerGroup.getLocation());
		if (identityLocation != null) {
			buffer.append(", identityLocation").append(identityLocation);
		}
		return buffer.toString();
	}

	/**
	 * Outputs some information (state) about this peer instance to logging system.
	 */
	@Override
	public void log() {
		log.info("PeerLayer.location={}", peerGroup.getLocation());
		getPeerGroup().log();
		if (superPeer != null) {
			superPeer.log();
		}
	}

	@Override
	public void logStats() {
		if (superPeer != null) {
			superPeer.logStats();
		}
	}

	public PeerGroup getSuperPeerGroup() {
		if (superPeer != null) {
			return superPeer.getPeerGroup();
		}
		return null;
	}

	/**
	 * Get the guid of a supernode that has the given guid as a client.
	 */
	public long getSuperPeerForRemotePeer(long guid) {
		if (superPeer == null) {
			return -1L;
		}

		// Direct connection check
		RemotePeer target = getPeerGroup().getPeer(guid);
		if (target != null) {
			if (target.isConnected()) {
				return superPeer.getGuid();
			}
		}

		// Otherwise return whoever in our cluster that has the peer as a client.
		return superPeer.getSuperPeerGuidForClient(guid);
	}

	/**
	 * A remote with no session has already disconnected, so authentication is dropped silently
	 * instead of failing on a null session.
	 */
	public void peerAuthenticated(RemotePeer remote, IMessage authResponse) throws MessageException, PeerException {
		if (remote.getSession() == null) {
			log
					.debug(
							"peerAuthenticated called with remote missing session. They probably hung up. remote={}, authRespMsg={}",
							remote, authResponse);
			return;
		}
		peerAuthenticated(remote.getSession(), authResponse);
	}

	public void peerAuthenticated(Session session) throws MessageException, PeerException {
		peerAuthenticated(session, null);
	}

	/**
	 * Called from an {@link IPeerAgent} to signal when a peer or agent is in an authenticated state. Assumes the remote
	 * peer of the given {@link Session} is the one authenticated.
	 * 
	 * @param authResponseMsg May be null if no message should be sent back, otherwise it's sent on the wire.
	 */
	public void peerAuthenticated(Session session, IMessage authResponseMsg) throws MessageException, PeerException {
		// The session is marked authenticated before any duplicate check, including on paths that
		// return early.
		session.completedAuthentication();
		RemotePeer newPeer = session.getRemotePeer();

		// Only check for duplicates when the acceptor is accepting a non-direct connection
		if (session.isAcceptor() && !session.isDirect()) {
			if (peerIdent != null) {
				peerIdent.setPeerReconnectableFlag(newPeer);
			}

			PeerGroup pg = getPeerGroup();
			// addAuthenticatedPeer returns the peer already registered under the same identity, or
			// null when this peer is new.
			RemotePeer existingPeer = pg.addAuthenticatedPeer(newPeer);
			// Authentication reported a second time for the same session only resends the
			// response. Agents and the join event were already handled on the first call.
			if (existingPeer != null && session.equals(existingPeer.getSession())) {
				// Authentication was reported twice for the same session; only resend the response.
				log
						.debug(
								"PeerLayer: peerAuthenticated being called again for the same session. Skipping additional work, sending response. remote={}",
								newPeer);
				if (authResponseMsg != null) {
					newPeer.sendMessage(authResponseMsg);
				}
				return;
			}

			if (existingPeer != null) {
				log.info("DUPLICATE peer found in final peer auth. Disconnecting old. newPeer={}", newPeer);
				// A different, older session exists for this peer. Resolving it is handed to the
				// background queue, so this thread does not block on closing the old session, and
				// the JoinEvent is left to that worker.
				DuplicateSessionWorker duplicateWork = new DuplicateSessionWorker(session, existingPeer,
						authResponseMsg, this);
				workQueue.enqueue(duplicateWork);
				return;
			}
		}

		// The peer becomes CONNECTED and leaves the pending set before regular agents start. The
		// response goes out before the JoinEvent, whose listeners run on the publisher's thread and
		// may send their first messages at once: the other end takes those only once it has the
		// response.
		newPeer.setState(RemotePeer.State.CONNECTED);
		log.info("{}: session authenticated {}", layerName, newPeer);
		getConnector().removePending(newPeer);

		startRegularAgents(session);

		if (authResponseMsg != null) {
			session.sendMessage(authResponseMsg);
		}
		JoinEvent joinEvent = new JoinEvent(this, newPeer);
		publish(joinEvent);
	}

	interface Property {
		String IDENTIFIER_NUM_WORKERS = "c42.peer.identifier.numWorkers";
		String IDENTIFIER_MAX_WORKERS = "c42.peer.identifier.maxWorkers";
	}

}
