/*
 * Opens outgoing sessions to remote peers through an IMessageProvider. Each non-direct attempt
 * stays in the pending map, keyed by RemotePeer, until it is cancelled, replaced by a newer
 * attempt or removed through removePending. TimeoutWorker, started in the constructor, copies the
 * pending entries on each pass and calls cancelConnect for any attempt older than its timeout
 * whose peer is still not connected. connectNAT and reflect serve NAT traversal: connectNAT asks a
 * rendezvous peer to start a continuation, and reflect learns a public address from that
 * rendezvous peer's reflector. The methods that change pending do so while holding the map's own
 * monitor.
 */
package com.renrilin.messaging.peer;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.direct.DirectMessageProvider;
import com.renrilin.messaging.nio.IConnection;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.AWorker;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens, tracks and times out outgoing connections for a PeerLayer.
 */
class PeerConnector
{
	private static final Logger log = LoggerFactory.getLogger(PeerConnector.class, "PC:: ");

	private final IMessageProvider provider;
	private final PeerLayer layer;
	private final ISessionListener sessionListener;
	/**
	 * Holds only non-direct attempts, because direct connections never get an entry.
	 */
	private final Map<RemotePeer, PendingConnection> pending = new HashMap<RemotePeer, PendingConnection>();
	private final TimeoutWorker timeoutWorker;
	/**
	 * Once close() sets this flag, connect() returns without doing anything.
	 */
	private boolean closed = false;

	PeerConnector(PeerLayer layer, IMessageProvider provider)
	{
		this.layer = layer;
		this.provider = provider;

		// One listener, obtained from the provider for this layer, is shared by every session
		// opened and every listen call made here.
		this.sessionListener = provider.getSessionListener(layer);

		timeoutWorker = new TimeoutWorker("PeerTimeoutWrk");
		timeoutWorker.start();
	}

	void close()
	{
		closed = true;
		synchronized (pending)
		{
			pending.clear();
		}
		timeoutWorker.stop();
		log.info("PeerConnector closed.");
	}

	void removePending(RemotePeer pending)
	{
		synchronized (this.pending)
		{
			Object o = this.pending.remove(pending);
			if (o != null)
			{
				log.trace("Removed pending connection {}", o);
			}
		}
	}

	void connect(RemotePeer target, long timeout) throws PeerException
	{
		connect(target, null, null, timeout);
	}

	void connect(RemotePeer target, ILocation remoteLocation, long timeout) throws PeerException
	{
		connect(target, remoteLocation, null, timeout);
	}

	/**
	 * Returns silently if the connector is closed or the target is already connected. When
	 * remoteLocation is null, the target's own address location is used; bindLocation may stay
	 * null and is passed through to the provider. A timeout of 0 or less means the TimeoutWorker
	 * never cancels the attempt.
	 */
	void connect(RemotePeer target, ILocation remoteLocation, ILocation bindLocation, long timeout) throws PeerException
	{
		// This connector has been closed
		if (closed)
		{
			log.info("PeerConnector is closed...skipping connect call. {}", target);
			return;
		}
		// Make sure target is not connected already
		else if (target.isConnected())
		{
			log.debug("RemotePeer is already connected. {}", target);
			return;
		}

		try
		{
			SecurePeerLocation peerLocation = target.getAddressLocation();

			// These session attributes carry the target, and any key information, into
			// openRemoteSession.
			HashMap<Object, Object> map = new HashMap<Object, Object>();
			map.put("REMOTE_PEER", target);

			// Check if remotePeer has a public key or may request one.
			if (provider.isSecurityEnabled())
			{
				// A known transport key takes priority; the request-allowed flag is set only when
				// no key is present.
				boolean hasPKInfo = false; 
				
				X509PublicKey tPubKey = peerLocation.getTransportPublicKey();
				if (tPubKey != null)
				{
					map.put("SESSION_PUBLIC_KEY", tPubKey.getPublicKey());
					hasPKInfo = true;
				}
				else if (peerLocation.isTransportPublicKeyRequestable())
				{
					map.put("SESSION_PUBLIC_KEY_REQUEST_ALLOWED", Boolean.TRUE);
					hasPKInfo = true;
				}

				// if we have no key and can't request a key, and public key security is required - stop!
				if (provider.isPublicKeySecurityRequired() && !target.isDirect() && !hasPKInfo)
				{
					throw new PeerException("PC:: RemotePeer is missing required publicKey. Skipping connect. " + target);
				}
			}

			// Peers in TRAVERSE mode keep their current state.
			if (target.getMode() != RemotePeer.Mode.TRAVERSE)
			{
				target.setState(RemotePeer.State.CONNECTING);
			}

			if (remoteLocation == null)
			{
				remoteLocation = peerLocation;
			}
			
			synchronized (pending)
			{
				// An earlier attempt to the same peer is cancelled first, so its connection is
				// closed and the new entry takes its place. cancelConnect re-enters the monitor
				// already held here.
				if ( pending.containsKey(target) ) {
					log.trace("connect() Cancelling stale connection for {} connect state {}, {}", target, target.getState(), this);
					cancelConnect(target);
				}
				try
				{
					log.trace("Opening remote session - remoteLocation={}, timeout={}, target={}", new Object[] { remoteLocation, timeout,
							target });
					
					// normal remote connect
					if ( !target.isDirect() )
					{
						Object c = provider.openRemoteSession(sessionListener, remoteLocation, bindLocation, map);
						// The provider's return value is kept as session data, so cancelConnect
						// can later cancel the underlying connection.
						pending.put(target, new PendingConnection(target, c, System.currentTimeMillis(), timeout));
					} 
					
					// connect to locally registered peer
					else 
					{
						// Direct peers go through a fresh in-process DirectMessageProvider. They
						// are not recorded in pending, so no timeout applies to them.
						DirectMessageProvider directMessageProvider = new DirectMessageProvider();
						directMessageProvider.listen(sessionListener);
						directMessageProvider
								.openRemoteSession(new DirectRemotePeerSessionListener(sessionListener, target));
					}
				}
				catch (ClosedChannelException e)
				{
					throw new PeerUnavailableException("Peer unavailable for connect guid=" + target.getGuid() + ", remoteLocation=" + remoteLocation, e);
				}
				catch (IOException e)
				{
					throw new PeerException("IOExcepton opening remote session. guid=" + target.getGuid() + ", remoteLocation=" + remoteLocation + ", timeout=" + timeout + ", " + e, e);
				}
			}
		}
		catch (InvalidConnectStateException e)
		{
			log.info("Invalid connect state, skipping connect {}", e);
		}
	}

	/**
	 * Returns true only if a NAT continuation was started through a rendezvous peer. In every
	 * other case remote.connectionFailed() is called before false is returned, including when the
	 * peer is not disconnected or not in TRAVERSE mode. The whole check runs while holding the
	 * remote peer's monitor.
	 */
	boolean connectNAT(RemotePeer remote)
	{
		boolean started = false;

		synchronized (remote)
		{
			if (remote.isDisconnected() && remote.getMode() == RemotePeer.Mode.TRAVERSE)
			{

				log.debug("PC:: Acquiring rendezvous for " + remote.getGuid());
				RemotePeer[] rendezvousPeers = layer.findReflectorRendezvousPeers(remote);
				// Only the first rendezvous peer is tried; an empty array counts as none found.
				RemotePeer rendezvousPeer = rendezvousPeers.length > 0 ? rendezvousPeers[0] : null;
				if (rendezvousPeer != null)
				{
					try
					{
						log.debug("PC:: Rendezvous peer found for " + remote.getGuid() + ", rendezvousPeer=" + rendezvousPeer);
						remote.getNATConnector().startActiveContinuation(rendezvousPeer);
						started = true;
					}
					catch (InvalidConnectStateException e)
					{
						String msg = "PC:: Invalid connect state, skipping nat start " + e;
						log.warn(msg, new DebugException(msg, e));
					}

				}
				else
				{
					log.debug("PC:: No rendezvous peers found for " + remote.getGuid());
				}
			}
			else
			{
				log.debug("PC:: Already connected/traversing to " + remote.getGuid());
			}

			if (!started)
			{
				remote.connectionFailed();
			}
		}
		return started;
	}

	void listen(ILocation location) throws PeerException
	{
		try
		{
			provider.listen(sessionListener, location);
		}
		catch (IOException e)
		{
			DebugException ee = new DebugException(e.getMessage(), e, new Object[] {"location=" + location, "layer=" + layer});
			log.warn(ee.getMessage(), ee);
			throw new PeerException("Unable to listen on location " + location, e);
		}
	}

	/**
	 * Removes any pending entry for the peer. If the entry carries session data, it asks the
	 * MessageProvider's connection life-cycle manager to cancel that connection, then pauses 100
	 * ms while still holding the pending lock. Any exception is logged instead of thrown,
	 * including a failed cast when the provider is not a MessageProvider.
	 */
	void cancelConnect(RemotePeer peer) {
		synchronized (pending) 
		{
			PendingConnection pc = null;
			
			try
			{
				pc = pending.remove(peer);
				if (pc != null && pc.getSessionData() != null)
				{
					log.trace("cancelConnect() closing connection for remote peer={}", peer );
					((MessageProvider) provider).getConnectionLifeCycleManager().cancelConnect((IConnection) pc.getSessionData());
					Thread.sleep(100L);
				}
			}
			catch (Exception e)
			{
				log.warn("Unhandled Exception {}", peer, e);
			}
		}
	}

	void cancelListen(ILocation location)
	{
		// Closes the local listener, then pauses 200 ms; an interrupt ends the pause early and is
		// not rethrown.
		provider.closeLocal(location);
		try
		{
			Thread.sleep(200L);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Asks the rendezvous peer's reflector for this side's public address, binding to the
	 * continuation's bind location when one is set. The first result is added as a public
	 * location, and the second replaces the bind location. Any failure is rethrown as a
	 * PeerException, and a rendezvous peer without a reflector location also raises one.
	 */
	void reflect(NATContinuation cont, long retryDuration) throws PeerException
	{
		RemotePeer rendezvous = cont.getRendezvousPeer();
		ILocation reflector = rendezvous.getReflectorLocation();
		if (reflector != null)
		{
			InetSocketAddress server = new InetSocketAddress(reflector.getAddress(), reflector.getPort());
			InetSocketAddress bind = null;
			ILocation bindLocation = cont.getBindLocation();
			if (bindLocation != null)
			{
				bind = new InetSocketAddress(bindLocation.getAddress(), bindLocation.getPort());
			}
			try
			{
				if (log.isTraceEnabled())
				{
					log.trace("PC:: Reflecting from " + server + ", binding to " + bind + ", retryDuration=" + retryDuration
							+ ", " + cont);
				}
				InetSocketAddress[] results = Reflector.reflect(server, bind, retryDuration);
				cont.addPublicLocation(new Location(results[0]));
				if (log.isTraceEnabled())
				{
					log.trace("PC:: Received public address " + results[0] + ", bind address" + results[1] + ", " + cont);
				}
				cont.setBindLocation(new Location(results[1]));

			}
			catch (Exception e)
			{
				throw new PeerException(e);
			}
		}
		else
		{
			throw new PeerException("PC:: No reflector information provided by rendezvous " + rendezvous);
		}
	}

	/**
	 * Guava's Collections2.filter returns a live view of the pending keys, so the result follows
	 * later changes to the map.
	 */
	@VisibleForTesting
	public Collection<RemotePeer> pendingForGuid(final long peerGuid)
	{
		synchronized (pending)
		{
			return Collections2.filter(pending.keySet(), new Predicate<RemotePeer>()
									   {
										   public boolean apply(RemotePeer rp)
										   {
											   return rp.getGuid() == peerGuid;
										   }
									   }
									  );
		}
	}

	/**
	 * Records one outgoing attempt: the session object returned by the provider, the start time in
	 * epoch millis and the timeout in milliseconds.
	 */
	private class PendingConnection
	{
		private final RemotePeer remotePeer;
		private final Object sessionData;
		private final long startTime;
		private final long timeout;

		public PendingConnection(RemotePeer remotePeer, Object sessionData, long startTime, long timeout)
		{
			this.remotePeer = remotePeer;
			this.sessionData = sessionData;
			this.startTime = startTime;
			this.timeout = timeout;
		}

		public RemotePeer getRemotePeer()
		{
			return remotePeer;
		}

		public Object getSessionData()
		{
			return sessionData;
		}

		public long getStartTime()
		{
			return startTime;
		}

		public long getTimeout()
		{
			return timeout;
		}

		@Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("PendingConnection[");
			buffer.append("timeout(ms) = ").append(timeout);
			buffer.append(", startTime = ").append(new Date(startTime));
			buffer.append(", remotePeer = ").append(remotePeer);
			buffer.append(", sessionData = ").append(sessionData);
			buffer.append("]");
			return buffer.toString();
		}
	}

	private class TimeoutWorker extends AWorker
	{
		public TimeoutWorker(String threadName)
		{
			super(threadName);
		}

		/**
		 * Looping over a copy lets cancelConnect remove entries from pending during the loop
		 * without breaking the iteration.
		 */
		@Override
		protected void doWork() throws Exception
		{
			Collection<PendingConnection> pending = null;
			synchronized (PeerConnector.this.pending)
			{
				pending = new ArrayList<PendingConnection>(PeerConnector.this.pending.values());
			}

			for (PendingConnection pc : pending)
			{
				long timeout = pc.getTimeout();
				if ( timeout <= 0 )
					continue;
				
				// For example, an attempt started at t=0 with a timeout of 30000 is cancelled on
				// the first pass after t=30000 if its peer is still not connected. The entry of a
				// peer that is already connected is left in place.
				if (System.currentTimeMillis() - pc.getStartTime() > timeout && !pc.getRemotePeer().isConnected())
				{
					log.info("Cancelling connection attempt due to timeout - pending connection={}", pc);
					cancelConnect(pc.getRemotePeer());
				}
			}
		}

		@Override
		protected void delay() throws InterruptedException
		{
			super.delay();

			synchronized (this)
			{
				// The wait is on the worker's own monitor and comes after AWorker's delay.
				wait(5000L); // 5 seconds
			}
		}

		@Override
		protected boolean handleException(Throwable e)
		{
			log.warn("Exception in TimeoutWorker {}", e, e);
			return true;
		}
		
		@Override
		public void finish()
		throws Exception
		{
			super.finish();
			log.info("PeerConnector.TimeoutWorker stopped.");
		}
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("PeerConnector[");
		buffer.append("#pending = ").append(pending.size());
		buffer.append(", closed = ").append(closed);
		buffer.append("]");
		return buffer.toString();
	}
}
