package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.nio.ProxyCapableMessageProvider;
import com.renrilin.peer.PeerLocation;
import com.renrilin.utils.UniqueId;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that keeps track of every PeerLayer it creates so stop() can close them
 * all.
 */
public class PeerFactory
{
	// ----------------------------------------------------------------------
	// Constants
	// ----------------------------------------------------------------------

	public static final String DEFAULT_LOCATION_HOST = "localhost";
	public static final int DEFAULT_LOCATION_PORT = 4242;

	// ----------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------

	private static final Logger log = LoggerFactory.getLogger(PeerFactory.class);	
	private static final PeerFactory self = new PeerFactory();
	private final List<PeerLayer> peerInstances = new ArrayList<PeerLayer>();

	// ----------------------------------------------------------------------
	// Construction
	// ----------------------------------------------------------------------

	private PeerFactory()
	{
		// singleton - private ctor
	}

	// ----------------------------------------------------------------------
	// Public API
	// ----------------------------------------------------------------------

	/**
	 * Create a PeerLayer object with a generated uid and default location localhost:4242
	 *
	 * @return PeerLayer object
	 */
	public PeerLayer create()
	{
		return create(UniqueId.generateId());
	}

	/**
	 * Create a PeerLayer with the given guid and default host and port of localhost:4242
	 *
	 * @param uid guid of the peer
	 * @return PeerLayer object
	 */
	public PeerLayer create(long uid)
	{
		return create(new PeerLocation(uid, DEFAULT_LOCATION_HOST, DEFAULT_LOCATION_PORT));
	}

	/**
	 * Create a new PeerLayer object with the given PeerLocation.
	 *
	 * @param location PeerLocation
	 * @return PeerLayer object
	 */
	public PeerLayer create(final PeerLocation location)
	{
		return create(location, (IMessageProvider) null);
	}

	/**
	 * With a null provider, a new ProxyCapableMessageProvider is made for each layer.
	 */
	public PeerLayer create(final PeerLocation location, IMessageProvider provider)
	{
		if (provider == null)
		{
			provider = new ProxyCapableMessageProvider();
		}

		PeerLayer peer = new PeerLayer(location, provider, new ClientIdentifierAgentFactory());
		// The list is shared with stop() and closePeer(), so it is changed under the same lock.
		synchronized (this)
		{
			peerInstances.add(peer);
		}

		log.debug("PeerFactory created {}", peer);
		return peer;
	}

	/**
	 * Close all PeerLayer objects created by this factory.
	 *
	 */
	public synchronized void stop()
	{
		// Iterates a copy, because closePeer() removes entries from the list.
		List<PeerLayer> copy = new ArrayList<PeerLayer>(peerInstances);
		for (PeerLayer peer : copy)
		{
			closePeer(peer);
		}
	}

	public synchronized void closePeer(PeerLayer peer)
	{
		// The layer is closed first and then removed from the list.
		peer.close();
		peerInstances.remove(peer);
	}

	public static PeerFactory getInstance()
	{
		return self;
	}
}
