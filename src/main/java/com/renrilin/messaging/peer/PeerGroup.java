/*
 * Keeps a named set of remote peers, keyed by their numeric id, and drives their connections with
 * two background workers. Connection requests add or update a RemotePeer in the shared map and
 * wake the connect worker. At most every 15 s, and never less than 2 s after its previous pass,
 * that worker disconnects stalled peers, starts attempts by mode (private or public through the
 * PeerConnector, traverse through a FIFO queue), then starts at most one NAT traversal. The
 * connected worker runs about every 5 minutes, sending keep-alives and disconnecting dead or idle
 * peers. Callers iterate copies of the map taken under its lock; start() runs the provider and
 * connected worker, and the connect worker starts on the first connect request.
 */
package com.renrilin.messaging.peer;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.exception.DebugException;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.event.ConnectingEvent;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.security.PeerEntity;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.protos.shared.PeerMessages;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeerGroup {
	
	private static final Logger log = LoggerFactory.getLogger(PeerGroup.class);
	/**
	 * Separate peer logger, used here only to trace PRIVATE connect attempts.
	 */
	private static final Logger connLog = LoggerFactory.getCustomLogger().getPeerLogger("GROUP");
	
	/**
	 * Longest time in ms the connect worker sleeps between passes when nothing wakes it.
	 */
	private static final long CONNECT_INTERVAL = 15000L;
	/**
	 * Shortest spacing in ms between the end of one connect pass and the start of the next, even
	 * when wakeups arrive sooner.
	 */
	private static final long CONNECT_MIN_INTERVAL = 2000L;
	/**
	 * Extra wait in ms (5 minutes) that the connected worker adds after AWorker's own delay.
	 */
	private static final long CONNECTED_INTERVAL = 300000L;
	
	
	private PeerLayer layer;
	private final PeerConnector connector;
	/**
	 * Replaced by listen(PeerLocation); listen() and cancelListen() both act on the current value.
	 */
	private PeerLocation location;
	
	private final ConnectWorker connectWorker;
	private final ConnectedWorker connectedWorker;
	
	/**
	 * Guarded by synchronizing on the map itself; the key is the peer's guid.
	 */
	private final Map<Long,RemotePeer> peers = new HashMap<Long,RemotePeer>();
	/**
	 * Guarded by its own lock; insertion order makes it FIFO, and keying by guid keeps each peer
	 * in it at most once.
	 */
	private final LinkedHashMap<Long,RemotePeer> traverseQueue = new LinkedHashMap<Long,RemotePeer>();
	/**
	 * Peer whose NAT traversal was last started; while it still reports traversing,
	 * manageTraversals starts no other.
	 */
	private RemotePeer traversing;
	
	private final String name;
	private final IMessageProvider provider;
	
	/**
	 * When false, only peers still in the NEW state get connection attempts.
	 */
	private boolean reconnectPeers = true;
	private boolean randomRetryDelay = true;
	/**
	 * Passed unchanged to RemotePeer.shouldConnect, which decides what the limit means.
	 */
	private int maxAttempts;

	
	private static final Predicate<RemotePeer> connectedPeerPredicate = new Predicate<RemotePeer>(){
		@Override
		public boolean apply(RemotePeer peer) {
			return peer.isConnected();
		}
	};
	/**
	 * Matches connected peers whose session reports the AUTHORITY identity; a peer with a null
	 * session never matches.
	 */
	private static final Predicate<RemotePeer> authorityPeerPredicate = new Predicate<RemotePeer>(){
		@Override
		public boolean apply(RemotePeer peer) {
			if(!connectedPeerPredicate.apply(peer)) {
				return false;
			}
			final Session session = peer.getSession();
			return session != null
					&& session.getRemoteIdentity()==PeerEntity.AUTHORITY;
		}
	};
	

	/**
	 * The connector shares this group's layer and provider; both workers are created here but
	 * neither thread runs until start() or connectPeer.
	 */
	PeerGroup(String name, 
			  PeerLayer layer, 
			  PeerLocation location, 
			  IMessageProvider provider) {
		
		this.name = name;
		this.provider = provider;
		this.layer = layer;
		this.connector = new PeerConnector(layer, provider);
		this.location = location;
		
		this.connectWorker = new ConnectWorker();
		this.connectedWorker = new ConnectedWorker();
	}
	
	
	/**
	 * The key pair goes to the provider, which the connector shares.
	 */
	public void setProviderKeyPair(KeyPair keyPair) {
		this.provider.setKeyPair(keyPair);
	}
	
	
	boolean isRandomRetryDelay() {
		return this.randomRetryDelay;
	}
	public void setRandomRetryDelay(boolean randomRetryDelay) {
		this.randomRetryDelay = randomRetryDelay;
	}
	
	public void setMaxAttempts(int maxAttempts) {
		log.info(msg("maxAttempts="+maxAttempts));
		this.maxAttempts = maxAttempts;
	}
	public int getMaxAttempts() {
		return this.maxAttempts;
	}
	
	/**
	 * Works on a snapshot of the peers, then wakes both workers so the reset counters take effect
	 * without waiting for the next interval.
	 */
	public void resetConnectAttempts() {
		List<RemotePeer> peers = getPeers();
		for(RemotePeer remotePeer : peers) {
			remotePeer.resetConnectAttempts();
		}
		wakeup();
		connectedWorker.wakeup();
	}
	
	/**
	 * Creates or updates a RemotePeer with the given location.  The PeerGroup maintains a Map of 
	 * RemotePeer by UID.  
	 * @param location - {@link PeerLocation} of the remote peer which contains the UID of the client, but for contacting.
	 * @param direct - if this is a direct/loopback connection.
	 * 
	 * @return The new or existing {@link RemotePeer}; an existing one is left unchanged if the addOnly flag was true.
	 */
	private RemotePeer putPeer(PeerLocation location, ILocation publicLocation, boolean addOnly, boolean direct) {
		Preconditions.checkNotNull(location, "location is null when putting a remote peer");
		boolean pubKeySecurityRequired = this.provider.isPublicKeySecurityRequired();
		// Non-direct peers need a SecurePeerLocation when the provider requires public-key
		// security; direct (loopback) peers are exempt.
		if(pubKeySecurityRequired && !(location instanceof SecurePeerLocation) && !direct) {
			throw new IllegalStateException("Public key security is required but we don't have a " +
					"SecurePeerLocation. location="+location);
		}
		

		boolean added = false;
		RemotePeer remote = null;
		
		// Lookup and insert happen under one lock, so two calls with the same id cannot create two
		// RemotePeers.
		synchronized(peers) {
			remote = getPeer(location.getPeerId());
			
			if(remote == null) {
				added = true;
				
				// The direct flag and the first public location are set only here; updates never
				// change the direct flag.
				remote = new RemotePeer(this.layer, location);
				remote.setDirect(direct);
				remote.setPublicLocation(publicLocation);
				
				this.peers.put(remote.getGuid(), remote);
				log.debug(msg("RemotePeer added: "+remote));
				
			} else if(!addOnly) {
				boolean locationChanged = remote.isAddressDifferent(location);
				boolean pubLocationChanged = remote.isPublicAddressDifferent(publicLocation);
				
				remote.setLocation(location);
				remote.setPublicLocation(publicLocation);
				
				if(locationChanged || pubLocationChanged) {
					remote.resetConnectAttempts();
				}
			}
		}
		
		// Logging is done after the lock is released.
		if(added) {
			log.debug(msg("RemotePeer added: "+remote));
		} else {
			if(log.isTraceEnabled()) {
				log.trace(msg("RemotePeer updated: "+remote));
			}
		}

		return remote;
	}
	
	
	/**
	 * Called by ConnectedWorker on a snapshot; numFailedConnectedCheck counts the connected peers
	 * that keepAlive ended up disconnecting.
	 */
	final void manageConnectedRemotePeers() {
		// Invoked by the ConnectedWorker
		List<RemotePeer> peers = getPeers();

		log.debug("PG:: Managing connected remote peers - total #peers={}", peers.size());
		long start = System.currentTimeMillis();
		int numConnected = 0;
		int numFailedConnectedCheck = 0;
		for(RemotePeer remotePeer : peers) {
			if(remotePeer.isConnected()) {
				numConnected++;
				if(keepAlive(remotePeer)) {
					numFailedConnectedCheck++;
				}
			}
		}
		
		long duration = (System.currentTimeMillis() - start);
		String doneMsg = msg("DONE Managing connected remote peers. "+
					   "numConnected="+numConnected+
					   ", numFailedConnectedCheck="+numFailedConnectedCheck+
					   ", duration(ms)="+duration);
		log.info(doneMsg);
	}
	

	/**
	 * Returns true when it disconnected the peer: the session is missing or closed, a keep-alive
	 * send failed, or the peer says it is inactive.
	 */
	private final boolean keepAlive(RemotePeer remotePeer) {
		Session session = remotePeer.getSession();
		if(session==null || session.isClosed()) {
			log.info(msg("RemotePeer is connected but there is no Session!!  Disconnecting. "+remotePeer +", "+session));
			remotePeer.disconnect();
			return true;
		}

		// send keep alive from here
		boolean sendKeepAlive = remotePeer.shouldSendKeepAlive();
		// RemotePeer decides when a keep-alive is due; the sent time is recorded only after
		// sendMessage returns without an exception.
		if(sendKeepAlive) {
			if(log.isTraceEnabled()) {
				log.trace(msg("Sending keep alive to "+remotePeer));
			}
			try {
				PeerMessages.KeepAliveMessage.Builder builder = PeerMessages.KeepAliveMessage.newBuilder();
				session.sendMessage(ProtoFactory.wrapMessage(builder.build()));
				remotePeer.setKeepAliveSentTime();
			} catch(MessageException e) {
				log.info(msg("Failed to send keep alive, disconnecting remote peer. "+remotePeer +", "+session+", "+e));
				remotePeer.disconnect();
				return true;
			}
		}
		
		// check if need to disconnect
		if(remotePeer.shouldDisconnectSilent()) {
			// disconnect silently
			log.info(msg("Disconnecting inactive peer. "+remotePeer));
			remotePeer.disconnect();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Called by ConnectWorker on a snapshot; the contains check skips peers removed from the map
	 * after the snapshot was taken.
	 */
	private final void doConnectRemotePeers() {
		// Invoked by the ConnectWorker
		List<RemotePeer> peers = getPeers();
		int numPeers = peers.size();
		
		log.trace(msg("Managing disconnected remote peers - #peers={}"), numPeers);
		int numConnected = 0;
		int numToConnect = 0;
		int numStalled = 0;
		
		for(RemotePeer remotePeer : peers) {
			
			if(contains(remotePeer)) {
				if(remotePeer.isConnected()) {
					numConnected++;
				}
				
				// Has timeout expired since state has change?
				if(remotePeer.shouldDisconnectStalled()) {
					log.info(msg("Disconnecting RemotePeer that is stalled connecting or traversing. {}"), remotePeer);
					numStalled++;
					remotePeer.disconnect();
				}
				
				if(remotePeer.shouldConnect(this.maxAttempts)) {
					log.debug(msg("RemotePeer ready for connection attempt: {}"), remotePeer);
					// Has the list been configured to reconnect if disconnected?
					if(remotePeer.getState() == RemotePeer.State.NEW || this.reconnectPeers) {
						
				        // Is there a public key and if we need one, do we have one?
						boolean ok = true;
						// A non-direct peer under key security is attempted only if its location
						// has a transport key or one can be requested; otherwise it stays in the
						// map and is logged on every pass.
						if(this.provider.isPublicKeySecurityRequired() && !remotePeer.isDirect()) {
							SecurePeerLocation peerLocation = remotePeer.getLocation();
							ok = peerLocation.getTransportPublicKey() != null || peerLocation.isTransportPublicKeyRequestable();
						}
						if(ok) {
							numToConnect++;
							doConnectRemotePeer(remotePeer);
						} else {
							log.info(msg("RemotePeer not allowed to connect, missing PbK. {}"), remotePeer);
						}
					}
				}
				
				// forget about continuations that have stopped
				remotePeer.getNATConnector().clearStoppedContinuations();
			}
		}
		
		// Runs after the loop, so peers queued for traversal in this pass can be started in the
		// same pass.
		manageTraversals();
		
		log.trace(msg("DONE Managing disconnected remote peers - #peers="+numPeers+
				", #connected="+numConnected+
				", #toConnect="+numToConnect+
				", #stalled="+numStalled));
	}
	
	/**
	 * Moves NEW peers to DISCONNECTED, then dispatches by mode; the ConnectingEvent is published
	 * for all three modes, including a traverse peer that was only queued. An unknown mode throws
	 * a RuntimeException, which the final catch handles like every other failure: log, disconnect,
	 * then connectionFailed.
	 */
	private final void doConnectRemotePeer(RemotePeer remotePeer) {
		try {
			
			// Transition from new to disconnected.
			if(remotePeer.getState() == RemotePeer.State.NEW) {
				remotePeer.setState(RemotePeer.State.DISCONNECTED);
			}

			// Attempt connection using the configured mode
			RemotePeer.Mode mode = remotePeer.getMode();
			if(mode == RemotePeer.Mode.PRIVATE) {
				connLog.trace("Attempting to connect a remote peer - {remoteLocation={}}", remotePeer.getLocation().getFullAddress());
				connector.connect(remotePeer, remotePeer.getConnectTimeout());
				
			} else if (mode == RemotePeer.Mode.PUBLIC) {
				ILocation publicLocation = remotePeer.getPublicLocation();
				log.trace(msg("Attempting PUBLIC connect to "+publicLocation.getFullAddress()+", "+remotePeer));
				connector.connect(remotePeer,publicLocation, remotePeer.getConnectTimeout());

			} else if (mode == RemotePeer.Mode.TRAVERSE) {
				log.trace(msg("Adding to TRAVERSE queue. "+remotePeer));
				enqueueForTraverse(remotePeer);
				
			} else {
				throw new RuntimeException(msg("Unexpected connect mode! - "+remotePeer));
			}
			
			// Publish an event notifying a connect is in progress.
			layer.publish(new ConnectingEvent(remotePeer.getConnectAttempts(), layer, remotePeer));
			
		} catch (PeerUnavailableException e) {
			log.warn(msg(e.getMessage()));
			remotePeer.disconnect();
			remotePeer.connectionFailed();
		} catch (PeerException e) {
			log.warn(msg("PeerException attempting to connect. "+remotePeer+" e="+e));
			remotePeer.disconnect();
			remotePeer.connectionFailed();
		} catch (Exception e) {
			log.warn(msg("Unexpected exception trying to connect! "+remotePeer+", "+e));
			remotePeer.disconnect();
			remotePeer.connectionFailed();
		}
	}
	
	
	/**
	 * Only a peer still disconnected is queued; a second request for a queued peer keeps its
	 * original position.
	 */
	private void enqueueForTraverse(RemotePeer remotePeer) {

		synchronized(traverseQueue) {
			// Check peer state to make sure that it is still valid for traversal
			if(remotePeer.isDisconnected()) {
				Long key = remotePeer.getGuid();
				if(!traverseQueue.containsKey(key)) {
					traverseQueue.put(key, remotePeer);
				} else {
					log.trace(msg("Traversals: Remote peer is already in the traverse queue. "+remotePeer));
				}
			} else {
				log.debug(msg("Traversals: Skip enqueuing peer that is no longer disconnected. "+remotePeer));
			}
		}
	}
	
	
	/**
	 * Starts at most one traversal. Entries are popped in order; a popped peer that is no longer
	 * TRAVERSE or already connected is dropped, and one whose connectNAT returns false is dropped
	 * and the next is tried. Example: queue [A connected, B start fails, C]: A is skipped, B is
	 * tried and dropped, C starts and becomes traversing. A popped peer that is no longer
	 * disconnected is dropped, and the loop then ends.
	 */
	private void manageTraversals() {
		
		if(traversing != null && traversing.isTraversing()) {
			if(log.isTraceEnabled()) {
				log.trace(msg("Traversals: Traversing peer in-progress. "+traversing));
			}
			return;
		}
		
		// Clears a traversal that has finished or never started, so the queue can be served.
		traversing = null;
		synchronized(traverseQueue) {
			if(!traverseQueue.isEmpty()) {
				
				boolean shouldAttempt = true;
				while(shouldAttempt) {
				
					shouldAttempt = false;
					RemotePeer remote = null;
					
					// Iterate over the traverse queue and remove the first one.
					Iterator<RemotePeer> iter = traverseQueue.values().iterator();
					while(iter.hasNext()) {
						// Grab the first one and remove it from the queue.
						RemotePeer tmp = iter.next();
						iter.remove();
						// Skip it if its mode is no longer traverse or it is already connected.
						if(tmp.getMode() != RemotePeer.Mode.TRAVERSE || tmp.isConnected()) {
							log.trace(msg("Traversals: Skipping peer that is no longer traverse OR is connected. "+tmp));
							continue;
						} else {
							remote = tmp;
							break;
						}
					}
					
					if(remote != null) {
						if(remote.isDisconnected() && remote.getMode() == RemotePeer.Mode.TRAVERSE) {
							log.trace(msg("Traversals: Attempting TRAVERSE connect. "+remote));
							boolean started = connector.connectNAT(remote);
							if(started) {
								traversing = remote;
								log.debug(msg("Traversals: Setting traversing peer. "+traversing));
							} else {
								shouldAttempt = true;
							}
						} else {
							log.trace(msg("RemotePeer is already traversing. "+remote));
						}
					}
				}
			}
		}
	}
	

	/**
	 * Goes through removeAndDisconnectPeer for each peer, so each is taken out of the map before
	 * it is disconnected.
	 */
	private void removeAndDisconnectAllPeers() {
		List<RemotePeer> peers = getPeers();
		for(RemotePeer peer : peers) {
			removeAndDisconnectPeer(peer.getGuid());
		}
	}
	
	final PeerLocation getLocation() {
		return this.location;
	}
	/**
	 * Listening and the connector close before the workers stop; peers are removed and
	 * disconnected before the provider stops. Only Errors are caught here; exceptions reach the
	 * caller.
	 */
	void stop() {
		String m = msg("Stopping RemotePeerList.  Stopping workers and removing all peers. #peers="+size()+
						", location="+this.location);
		log.info(m);
		
		try {
			cancelListen();
			this.connector.close();
			this.connectWorker.stop();
			this.connectedWorker.stop();
			removeAndDisconnectAllPeers();
			this.provider.stop();
		} catch(Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The connect worker is not started here; connectPeer starts it on first use.
	 */
	void start() {
		this.provider.start();
		this.connectedWorker.start();
	}
	
	/**
	 * Returns false when there is no location to stop listening on.
	 */
	final boolean cancelListen() {
		log.info(msg("cancelListen() location="+this.location));
		if(connector!=null && location!=null) {
			this.connector.cancelListen(this.location);
			return true;
		}
		return false;
	}
	
	/**
	 * Stores the location first so a later cancelListen targets the same location.
	 */
	void listen(PeerLocation location) throws PeerException {
		this.location = location;
		listen();
	}
	void listen() throws PeerException {
		log.info(msg("listen() location="+this.location));
		this.connector.listen(location);
	}
	
	
	final PeerConnector getConnector() {
		return this.connector;
	}
	
	void log() {
		List<RemotePeer> peers = getPeers();
		for(RemotePeer rp : peers) {
			log.info("PG.peer={}", rp);
		}
		log.info("PG.connectWorker={}", this.connectWorker);
		log.info("PG.connectedWorker={}", this.connectedWorker);
	}
	
	void wakeup() {
		connectWorker.wakeup();
	}
	
	public void setReconnectPeers(boolean b) {
		this.reconnectPeers = b;
	}
	
	
	/**
	 * Sends to every connected peer except direct ones, which the private overload skips.
	 */
	public void broadcastMessage(IMessage message) {
		List<RemotePeer> remotePeers = getConnectedPeers();
		broadcastMessage(message, remotePeers);
	}
	
	/**
	 * Does not broadcast to direct peers (loopback) only the AUTHORITY
	 */
	public void broadcastMessageAuthorities(IMessage message) {
		List<RemotePeer> authorityPeers = getConnectedAuthorityPeers();
		broadcastMessage(message, authorityPeers);
	}
	
	
	/**
	 * A send failure is logged and the remaining peers still receive the message.
	 */
	private void broadcastMessage(IMessage message, List<RemotePeer> peers) {
		for(RemotePeer rp : peers) {
			
			if(rp.isDirect()) {
				// loopback connection, ignore.
				continue;
			}
			
			try {
				rp.sendMessage(message);
			} catch(PeerException e) {
				log.warn(msg("Unable to send message to "+rp), e);
			}
		}
	}
	
	
	/**
	 * Add and mark a peer as not reconnectable.
	 */
	public RemotePeer addPeerFromLocation(PeerLocation location) {
		// Throws IllegalArgumentException if the id is already present; putPeer then runs with
		// addOnly set.
		Preconditions.checkArgument(!contains(location.getPeerId()), "Peer already existed, cannot add. PeerLocation=%s", location);
		final RemotePeer remote = putPeer(location, null, true, false);
		try {
			// Moving the peer past NEW means the NEW-peer first-attempt rule in
			// doConnectRemotePeers does not apply to it.
			remote.setState(RemotePeer.State.DISCONNECTED);
		} catch (InvalidConnectStateException e) {
			e.printStackTrace();
		}
		remote.setReconnectable(false);
		return remote;
	}
	

	/**
	 * Returns null when the session is null or when the given peer was stored as CONNECTED, and
	 * returns the existing peer when one with the same guid is already connected or connecting.
	 */
	RemotePeer addAuthenticatedPeer(RemotePeer remote) {
		final Session peerSession = remote.getSession();
		if(peerSession == null) {
			log.debug("Peer session is null, remote={}", remote);
			log.info("Null session on RemotePeer when attempting to mark as authenticated, remote={}", remote);
			return null;
		}
		Preconditions.checkArgument(peerSession.hasCompletedAuthentication(), "Peer session must be marked as having completed auth");

		synchronized(peers) {
			// Check if there is an existing peer, something may have beat this peer to
			// connecting to us via the authentication process.
			RemotePeer existing = getPeer(remote.getGuid());
			// An existing peer that is neither connected nor connecting is replaced by the
			// authenticated one.
			if(existing != null && (existing.isConnected() || existing.isConnecting())) {
				log.debug("PG:: Found duplicate peer while adding authenticated peer. existing={}, new={}", existing, remote);
				return existing;
			}
			
			// Replacing an existing remote peer; keep the new location's public key, or the existing one if it has none.
			if(existing!=null) {
				final SecurePeerLocation existingLocation = existing.getLocation();
				final SecurePeerLocation newLocation = remote.getLocation();
				if(existingLocation != null) {
					// coalesce takes the first non-null key, so the new location's key wins over
					// the existing one.
					final X509PublicKey pubKey = LangUtils.coalesce(new X509PublicKey[]{
						newLocation.getTransportPublicKey()
						, existingLocation.getTransportPublicKey()
					});
					if(pubKey == null) {
						log.debug("No public key found for either existing or new remote peer locations. new={}, old={}", remote, existing);
					} else {
						newLocation.setTransportPublicKey(pubKey);
					}
				}
				remote.setLocation(newLocation);
			}
			
			try {
				// The state is set before the put; on failure an IllegalStateException is thrown
				// and the peer is not stored.
				remote.setState(RemotePeer.State.CONNECTED);
			} catch (InvalidConnectStateException e) {
				log.warn("Failed to mark authenticated peer as connected. remote={}", remote);
				throw new IllegalStateException(e);
			}
			peers.put(remote.getGuid(), remote);
			return null;
		}
	}
	
	/*
	 * Start connecting to the given remote peer.  Note that this method returns regardless of
	 * whether the peer can be connected to or not. The ConnectWorker keeps trying to connect
	 * until it is successful or the maximum number of attempts is reached.
	 */
	public RemotePeer connectPeer(PeerLocation location) {
		return connectPeer(location, null);
	}
	public RemotePeer connectPeer(PeerLocation location, ILocation publicLocation) {
		return connectPeer(location, publicLocation, false);
	}
	

	/*
	 * A direct (loopback) connection.
	 */
	public RemotePeer connectDirectPeer(PeerLocation location) {
		return connectPeer(location, null, true);
	}
	/**
	 * Uses the layer's own location, so the peer is this node looped back to itself.
	 */
	public RemotePeer connectDirectPeer() {
		final PeerLocation location = layer.getLocation();
		return connectPeer(location, null, true);
	}
	
	
	/**
	 * addOnly is false, so an existing peer gets its locations updated; start() does nothing if
	 * the worker thread is already alive, and wakeup asks for a pass, still subject to the 2 s
	 * minimum spacing.
	 */
	private RemotePeer connectPeer(PeerLocation location, ILocation publicLocation, boolean direct) {
		final RemotePeer remote = putPeer(location, publicLocation, false, direct);
		remote.setReconnectable(true);
		
		connectWorker.start();
		connectWorker.wakeup();
		return remote;
	}
	
	/**
	 * 
	 * @param peer - the remote peer whose connect should be cancelled. Notice, this is not
	 * removed and disconnected.
	 */
	void cancelPeerConnect(RemotePeer peer) {
		// The peer stays in the map, so later connect passes may try it again.
		this.connector.cancelConnect(peer);
	}
	
	public RemotePeer getPeer(ComputerGuid uid) {
		return getPeer(uid.asPrimitive());
	}
	public RemotePeer getPeer(long uid) {
		synchronized(peers) {
			return this.peers.get(uid);
		}
	}
	public boolean contains(RemotePeer peer) {
		return contains(peer.getGuid());
	}
	public boolean contains(long uid) {
		return getPeer(uid)!=null;
	}
	
	public int size() {
		synchronized(peers) {
			return this.peers.size();
		}
	}
	
	/**
	 * The peer stays in the map, so the connect worker may reconnect it when shouldConnect allows.
	 */
	public RemotePeer disconnectPeer(long uid) {
		RemotePeer remote = getPeer(uid);
		if(remote!=null) {
			remote.disconnect();
			log.debug(msg("RemotePeer disconnected, but left in peers: "+remote));
		}
		return remote;
	}
	
	public RemotePeer removeAndDisconnectPeer(ComputerGuid uid) {
		return removeAndDisconnectPeer(uid.asPrimitive());
	}
	/**
	 * Removal happens under the lock; disconnecting happens outside it.
	 */
	public RemotePeer removeAndDisconnectPeer(long uid) {		
		RemotePeer remote = null;
		synchronized(peers) {
			remote = this.peers.remove(new Long(uid));
		}
		if(remote!=null) {
			remote.disconnect();
			log.debug(msg("RemotePeer removed and disconnected: "+remote));
		}
		return remote;
	}
	
	
	/**
	 * Check and removal share one lock, so a peer that is connected or connecting at that moment
	 * is left in place.
	 */
	public void removeDisconnectedPeer(long uid) {		
		RemotePeer remote = null;
		synchronized(peers) {
			Long key = new Long(uid);
			remote = this.peers.get(key);
			if(remote!=null && remote.isDisconnected()) {
				this.peers.remove(key);
				log.debug(msg("Disconnected RemotePeer removed: "+remote));
			}
		}
	}
	
	
	
	public List<RemotePeer> getConnectedPeers() {
		return getPeers(connectedPeerPredicate);
	}
	
	public List<RemotePeer> getConnectedAuthorityPeers() {
		return getPeers(authorityPeerPredicate);
	}
	
	/**
	 * Peer list is generated from the Map of RemotePeers.
	 */
	public List<RemotePeer> getPeers() {
		// Copying under the lock lets callers iterate while other threads change the map.
		synchronized(peers) {
			return new ArrayList<RemotePeer>(peers.values());
		}
	}
	
	
	/**
	 * The predicate runs while the map lock is held; the result is an immutable copy.
	 */
	public List<RemotePeer> getPeers(Predicate<RemotePeer> condition) {
		synchronized(peers) {
			return ImmutableList.copyOf(Iterables.filter(peers.values(),condition));
		}
	}
	 
	
	public final String getName() {
		return name;
	}
	
	
	/**
	 * Prefixes log text with the group name; for name "main", "listen()" becomes "PG::main
	 * listen()".
	 */
	private String msg(String m) {
		return "PG::"+name+" "+m;
	}
	
	@VisibleForTesting
	public Collection<Session> getAllSessions(){
		// Works only when the provider is the nio MessageProvider; any other provider makes the
		// cast throw ClassCastException.
		return ((MessageProvider) provider).sessionManager.getSessions().values();
		
	}

	
	/**
	 * Worker that connects or reconnects disconnected Remote peers as needed.
	 */
	private class ConnectWorker implements Runnable {

		/**
		 * Starts true so the first start() creates a thread; because of this, start() never reads
		 * t while it is still null.
		 */
		private boolean stopped = true;
		private Thread t;
		/**
		 * Set by wakeup; when set, the 15 s wait is skipped.
		 */
		private boolean notified;
		/**
		 * End time of the last pass that did not throw; 0 at first, so the first pass is not held
		 * back by the minimum spacing.
		 */
		private long lastRuntime;
		
		
		/**
		 * A thread waiting in run still finishes one more pass before it sees the flag and exits.
		 */
		public synchronized void stop() {
			stopped = true;
			notifyAll();
		}
		
		/**
		 * Creates a new thread only if stopped or the previous thread has died, so repeated calls
		 * from connectPeer are harmless.
		 */
		public synchronized void start() {
			if(stopped || !t.isAlive()) {
				stopped = false;
				t = new Thread(this, "RPConnWrk-"+name);
				t.start();
			}
		}
		
		
		public void wakeup() {
			synchronized(this) {
				notified = true;
				notifyAll();
			}
		}
		
		
		public void run() {
			
			while(!stopped) {
				try {
					synchronized(this) {
						while(true) {
							
							// wait releases the monitor, so wakeup can set notified and end the
							// wait early.
							if(!notified) {
								long delay = CONNECT_INTERVAL;
								try {
									wait(delay);
								} catch (InterruptedException e) {
									Thread.interrupted();
								}
							}
							
							// JIC, wait for minimum interval
							long diff;
							// Example: the last pass ended at 10000 and now is 10500, so diff is
							// 500 and the wait is 1500. The clamps keep each wait between 1 and
							// 2000 ms, which also covers a clock moving backwards; the loop
							// repeats after early wakeups.
							while( (diff = (System.currentTimeMillis() - lastRuntime)) < CONNECT_MIN_INTERVAL) {
								long delay = CONNECT_MIN_INTERVAL - diff;
								if(delay < 1L) {
									delay = 1L;
								}
								if(delay > CONNECT_MIN_INTERVAL) {
									delay = CONNECT_MIN_INTERVAL;
								}
								try {
									wait(delay);
								} catch (InterruptedException e) {
									Thread.interrupted();
								}
							}
							
							// Cleared after both waits, so wakeups that arrive during them are
							// folded into this one pass.
							notified = false;
							break;
						}
					}
				
					// The pass runs outside the monitor, so callers of wakeup are not blocked
					// while it runs.
					doConnectRemotePeers();
					lastRuntime = System.currentTimeMillis();
					
				} catch(Throwable e) {
					log.warn(msg("Unable to connect/reconnect peers due to "), e);
				}
				
			}
			
			log.debug(PeerGroup.this.msg("ReconnectWorker stopped for peer "+layer.getGuid()));
		}
		
		
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
			buffer.append("stopped = ").append(stopped);
			buffer.append(", t = ").append(t);
			buffer.append(", notified = ").append(notified);
			buffer.append(", lastRuntime = ").append(lastRuntime);
			buffer.append("]");
			return buffer.toString();
		}
	}
	
	
	/**
	 * Started by start(); each cycle runs manageConnectedRemotePeers, then delay.
	 */
	private final class ConnectedWorker extends AWorker {
		public ConnectedWorker() {
			super("RPCtdWrk-"+name);
		}
		@Override
		protected void doWork() throws Throwable {
			manageConnectedRemotePeers();
		}
		@Override
		protected void delay() throws InterruptedException {
			// Waits on this worker's own monitor for up to CONNECTED_INTERVAL after AWorker's
			// delay.
			super.delay();
			synchronized(this) {
				long delay = CONNECTED_INTERVAL;
				wait(delay);
			}
		}
		@Override
		protected boolean handleException(Throwable e) {
			// Wraps the exception with the group prefix for logging and returns true to AWorker.
			DebugException d = new DebugException(msg("Exception in ConnectedWorker "+e), e);
			log.warn(d.getMessage(), d);
			return true;
		}
	}
	
	
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("PeerGroup-"+this.name+"[");
		buffer.append("maxAttempts = ").append(maxAttempts);
		synchronized(peers) {
			buffer.append(", peers = ").append(peers);
		}
		buffer.append(", traverseQueue = ").append(traverseQueue);
		buffer.append("]");
		return buffer.toString();
	}
}
