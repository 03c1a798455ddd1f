/*
 * Tracks, for each client guid, which super peer the client was last reached through, and which
 * client guids are still waiting to be discovered. add stores the client under a short id that
 * SuperPeerIdCache allocates for the super peer guid, and drops any pending discovery for that
 * client. discover stores a timestamped discovery only for guids the connect cache does not hold.
 * CleanupWorker runs a pass about every 2 s: it marks discoveries older than the discovery timeout
 * as NotDiscovered in the connect cache, and it wipes all three caches once the clear interval has
 * passed since cacheClearedTz. Each inner cache locks only on itself, so no lock covers more than
 * one cache.
 */
package com.renrilin.messaging.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.SystemProperties;

import gnu.trove.map.hash.TLongLongHashMap;
import gnu.trove.map.hash.TLongShortHashMap;

final class PeerConnectStateCache
{
	private static final Logger log = LoggerFactory.getLogger(PeerConnectStateCache.class);

	/**
	 * Sizes only the connect cache's Trove map; the other two maps use Trove's defaults.
	 */
	private static final int CACHE_INIT_CAPACITY = 10000;
	private static final float CACHE_LOAD_FACTOR = 0.9f;
	/**
	 * Milliseconds between cleanup passes. It is also the floor below which a configured discovery
	 * timeout is replaced by the default.
	 */
	private static final long CLEANUP_INTERVAL = 2000;
	
	// NOTE: can reduce usage of id cache by only adding when guid is not to be discovered. Right now
	// we have an entry in the connect cache for every guid we connect to. But if that guid is discoverable
	// we can just put the id of the super peer in the discovery cache and then keep the connctCache to
	// only the guids that are not discoverable.

	private final CleanupWorker worker;
	private final ConnectCache connectCache = new ConnectCache();
	private final DiscoveryCache discoveryCache = new DiscoveryCache();
	private final SuperPeerIdCache superPeerCache = new SuperPeerIdCache();
	/**
	 * Wall-clock millis of construction or of the last clear; the worker compares this value with
	 * the clear interval to decide when to wipe everything.
	 */
	private long cacheClearedTz;
	
	// ----------------------------------------------------------------------
	// Construction
	// ----------------------------------------------------------------------
	
	PeerConnectStateCache()
	{
		cacheClearedTz = System.currentTimeMillis();
		// The worker is only created here; no cleanup pass runs until start() is called.
		worker = new CleanupWorker();
		log.info("PCC:: PeerConnectStateCache CONSTRUCTED. enabled=" + isEnabled());
	}
	
	boolean isEnabled()
	{
		// Read from system properties on every call, with a default of true; inside this class the
		// value is only logged.
		boolean enabled = SystemProperties.getOptionalBoolean(PeerConnectStateCache.Property.ENABLED,
				PeerConnectStateCache.Property.ENABLED_DEFAULT);
		return enabled;
	}
	
	void start()
	{
		worker.start(true);
	}
	
	void stop()
	{
		try
		{
			worker.stop();
			clear();
		}
		catch(Error e)
		{
			e.printStackTrace();
		}
	}
	
	void clear()
	{
		connectCache.clear();
		discoveryCache.clear();
		superPeerCache.clear();
		// Resetting the timestamp restarts the clear-interval countdown, whether the worker or
		// outside code called clear.
		cacheClearedTz = System.currentTimeMillis();
		log.info(msg("PEER CACHE CLEARED"));
	}
	
	// ----------------------------------------------------------------------
	// Public API
	// ----------------------------------------------------------------------
	
	void add(long clientGuid, long superPeerGuid)
	{
		// The super peer id is looked up or allocated first, so the client can be stored against a
		// short instead of a long guid. Removing the client from the discovery cache keeps a later
		// cleanup pass from marking it NotDiscovered.
		if(log.isTraceEnabled()) log.trace(msg("Remote peer added. clientGuid=" + clientGuid + ", superPeerGuid=" + superPeerGuid));
		short id = superPeerCache.addPeer(superPeerGuid);
		connectCache.add(clientGuid, id);
		discoveryCache.remove(clientGuid);		
	}
	
	/**
	 * Returns the super peer guid, or Discovery.NotDiscovered widened to long (-32768) if
	 * discovery for the client timed out, or -1 if the client is unknown. An unknown guid reads
	 * back as Trove's no-entry value 0, which falls through to -1.
	 */
	long getSuperPeerGuidForClient(long clientGuid)
	{
		long superPeerGuid = -1;
		short id = connectCache.getId(clientGuid);
		
		if(id > 0)
		{
			superPeerGuid = superPeerCache.getGuid(id);
		}
		else if(id == Discovery.NotDiscovered)
		{			
			return Discovery.NotDiscovered;
		}
		
		return superPeerGuid;
	}
	
	/**
	 * Returns true only when a new discovery timestamp was stored. It returns false if the guid is
	 * already in the connect cache, including as a NotDiscovered marker that lasts until the next
	 * clear, or if a discovery for the guid is already pending.
	 */
	boolean discover(long clientGuid)
	{
		boolean ok = false;
		
		if(!connectCache.contains(clientGuid))
		{
			ok = discoveryCache.add(clientGuid);
		}
		
		if(log.isTraceEnabled()) log.trace(msg("Discover requested. ok=" + ok + ", clientGuid=" + clientGuid));
		return ok;
	}
	
	// ----------------------------------------------------------------------
	// Package-private API
	// ----------------------------------------------------------------------
	
	void log()
	{
		log.info("PCC.connectCache.size=" + connectCache.size());
		log.info("PCC.discoveryCache.size=" + discoveryCache.size());
		log.info("PCC.superPeerCache.size=" + superPeerCache.size());
	}
	
	// ----------------------------------------------------------------------
	// Private API
	// ----------------------------------------------------------------------
	
	private String msg(String m)
	{
		// Appends toString(), so every message carries the current cache sizes and the last clear
		// time.
		return "PCC:: " + m + "; " + this;
	}

@Override
public String toString()
{
   StringBuilder buffer = new StringBuilder();
   buffer.append("PeerConnectStateCache[");
   buffer.append("connectCache.size = ").append(connectCache.size());
   buffer.append(", discoveryCache.size = ").append(discoveryCache.size());
   buffer.append(", superPeerCache.size = ").append(superPeerCache.size());
   buffer.append(", cacheClearedTz = ").append(cacheClearedTz);
   buffer.append("]");
   return buffer.toString();
}
	
	// ----------------------------------------------------------------------
	// Private API
	// ----------------------------------------------------------------------
	
	private void cleanupExpiredDiscoveries()
	throws Exception
	{
		// A configured timeout shorter than one cleanup interval is replaced by the 10 s default.
		// For example, 1500 becomes 10000, while 2000 is kept.
		long discoverTimeout = SystemProperties.getOptionalLong(Property.DISCOVER_TIMEOUT,
				Property.DISCOVER_TIMEOUT_DEFAULT);
		
		if(discoverTimeout < CLEANUP_INTERVAL)
		{
			discoverTimeout = Property.DISCOVER_TIMEOUT_DEFAULT;
		}

		long now = System.currentTimeMillis();
		// The guids are copied out under the discovery cache's lock, and each timestamp is then
		// read with a separate locked call.
		long[] guids = discoveryCache.getGuids(); 
		
		for(int i = 0; i < guids.length; i++)
		{
			long guid = guids[i];			
			long timestamp = discoveryCache.getTimestamp(guid);
			// With the 10 s default, a guid added at t=0 expires on the first pass after t=10000.
			boolean expired = ((now - timestamp) > discoverTimeout);

			if(expired)
			{
				// notDiscovered leaves any real id already stored for the guid untouched.
				connectCache.notDiscovered(guid);
				discoveryCache.remove(guid);
			}
		}
	}

	private final class CleanupWorker extends AWorker
	{
		public CleanupWorker()
		{
			super("PCC.CleanupWrk");
		}
		
		@Override
		protected void doWork()
		throws Throwable
		{
			cleanupExpiredDiscoveries();
			
			long clearInterval = SystemProperties.getOptionalLong(Property.CLEAR_INTERVAL,
					Property.CLEAR_INTERVAL_DEFAULT);
			
			// Any interval under one minute falls back to the seven-day default of 604800000 ms.
			if(clearInterval < 60000)
			{
				clearInterval = Property.CLEAR_INTERVAL_DEFAULT;
			}
			
			boolean expired = (System.currentTimeMillis() - cacheClearedTz) > clearInterval;
			
			if(expired)
			{
				log.info(msg("CLEARING CACHE. clearInterval=" + clearInterval + ", cacheClearedTz=" + cacheClearedTz));
				clear();
			}
		}
		

		@Override
		protected void delay()
		throws InterruptedException
		{
			super.delay();
			
			// After AWorker's delay, the worker waits on its own monitor for CLEANUP_INTERVAL.
			synchronized(this)
			{
				long delay = CLEANUP_INTERVAL;
				
				wait(delay);
			}
		}
		
		@Override
		protected boolean handleException(Throwable e)
		{
			// Wraps the failure in a DebugException whose message includes the cache state from
			// msg().
			DebugException d = new DebugException(msg("Exception in DiscoverCleanupWorker " + e), e);
			log.warn(d.getMessage(), d);
			return true;
		}
	}
	
	/**
	 * Maps a client guid to a short super peer id from 1 to 32767, or to Discovery.NotDiscovered.
	 * A missing guid reads back as 0.
	 */
	private final class ConnectCache
	{
		private final TLongShortHashMap cache = new TLongShortHashMap(CACHE_INIT_CAPACITY, CACHE_LOAD_FACTOR);
		
		synchronized void add(long guid, short id)
		{
			cache.put(guid, id);
		}
		
		synchronized short getId(long guid)
		{
			return cache.get(guid);
		}
		
		synchronized boolean contains(long guid)
		{
			return cache.contains(guid);
		}
		
		/**
		 * Writes the marker only for a guid with no entry, so a client added after its discovery
		 * was requested keeps its super peer id.
		 */
		synchronized void notDiscovered(long guid)
		{
			boolean exists = cache.contains(guid);

			if(!exists)
			{
				if(log.isDebugEnabled()) log.debug(msg("cleanup(): NOT DISCOVERED. guid=" + guid));
				cache.put(guid, Discovery.NotDiscovered);
			}
			else
			{
				log.info(msg("cleanup(): guid now present. ignoring. guid=" + guid + ", value=" + cache.get(guid)));
			}
		}
		
		synchronized void clear()
		{
			cache.clear();
		}
		
		int size()
		{
			return cache.size();
		}
	}
	
	private final class DiscoveryCache
	{
		private final TLongLongHashMap cache = new TLongLongHashMap();
		
		/**
		 * Keeps the timestamp of the first request. A repeat request for the same guid returns
		 * false and does not extend the timeout.
		 */
		synchronized boolean add(long guid)
		{
			boolean contains = cache.contains(guid);

			if(!contains)
			{
				long tz = System.currentTimeMillis();
				if(log.isDebugEnabled()) log.debug(msg("Added guid to discover cache. guid=" + guid + ", tz=" + tz));
				cache.put(guid, tz);
				return true;
			}
			
			return false;
		}
		
		/**
		 * Hands back an array of the keys, so the caller can remove entries while looping over
		 * them.
		 */
		synchronized long[] getGuids()
		{
			return cache.keys(new long[cache.size()]);
		}
		
		synchronized long getTimestamp(long guid)
		{
			return cache.get(guid);
		}
		
		synchronized void remove(long guid)
		{
			cache.remove(guid);
		}
		
		synchronized void clear()
		{
			cache.clear();
		}
		
		int size()
		{
			return cache.size();
		}
	}
	
	/**
	 * Keeps both directions in one map: guid to id under the guid as key, and id to guid under the
	 * negated id. Ids run from 1 to 32767, so the negated keys run from -1 to -32767.
	 */
	private final class SuperPeerIdCache
	{
		private final TLongLongHashMap cache = new TLongLongHashMap();
		private short idCounter;
		
		synchronized short addPeer(long guid)
		{
			// An unseen guid reads as 0, which is why ids start at 1.
			long id = cache.get(guid);
			
			if(id == 0)
			{
				// After id 32767 the counter restarts, so the next id handed out is 1 again.
				if(idCounter == Short.MAX_VALUE)
				{
					idCounter = 0;
				}
				
				// For example, the first super peer, guid 500, gets id 1, and the map becomes
				// {500:1, -1:500}.
				id = ++idCounter;
				log.info(msg("Adding super peer. guid=" + guid + ", id=" + id));
				
				// stash id->guid under the negated id so both directions live in the same map
				cache.put(-id, guid);
				
				// add guid->id
				cache.put(guid, id);
			}
			
			return (short)id;
		}
		
		synchronized long getGuid(short id)
		{
			// The short is widened before it is negated, so id 5 looks up key -5.
			return cache.get(-id);
		}
		
		synchronized void clear()
		{
			cache.clear();
		}
		
		int size()
		{
			return cache.size();
		}
	}
	
// ----------------------------------------------------------------------
// Inner classes
// ----------------------------------------------------------------------

   public interface Discovery
   {
   	/**
   	 * Short.MIN_VALUE lies outside the 1 to 32767 range of real ids and differs from the 0
   	 * returned for a missing entry.
   	 */
   	short NotDiscovered = Short.MIN_VALUE;
   }
   
	interface Property
	{
	   public static final String ENABLED = "c42.peerconnectcache.enabled";
	   public static final boolean ENABLED_DEFAULT = true;
	   
	   public static final String DISCOVER_TIMEOUT = "c42.peerconnectcache.discovertimeout";
	   public static final long DISCOVER_TIMEOUT_DEFAULT = 10000L;
	   
	   public static final String CLEAR_INTERVAL = "c42.peerconnectcache.clearinterval";
	   public static final long CLEAR_INTERVAL_DEFAULT = 7 * 24 * 60 * 60 * 1000L;
	}
}
