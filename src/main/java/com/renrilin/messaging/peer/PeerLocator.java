package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.FindPeerMessage;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerNotFoundMessage;

import java.util.ArrayList;
import java.util.List;

@Deprecated
class PeerLocator {
	private static final Logger log = LoggerFactory.getLogger(PeerLocator.class);
	private long timeout = 2000;
	private final PeerLayer layer;

	/**
	 * Locks for pending find requests, keyed by the peer id being looked for.
	 */
	private final PeerLocker locker = new PeerLocker();

	PeerLocator(PeerLayer layer, long timeout) {
		this.layer = layer;
		this.timeout = timeout;
	}

	/**
	 * Find rendezvous peers for the given peer by asking each connected peer whether it can find it.
	 * 
	 * @param peerIdToFind - guid of the peer to find rendezvous for
	 * @param reflectorPeerOnly Whether to only find peers that provide reflector service
	 * @return Array of connected remote peers that can rendezvous with the given peer.
	 */
	RemotePeer[] findRendezvousPeers(long peerIdToFind, boolean reflectorPeerOnly) {
		PeerGroup list = layer.getPeerGroup();
		List<RemotePeer> peers = list.getConnectedPeers();
		ArrayList<RemotePeer> connectedPeers = new ArrayList<RemotePeer>();

		// A stale lock could still hold a result from an earlier search, which would mark peers as
		// able to rendezvous. Dropping it makes each search start with an empty result.
		locker.removeLock(peerIdToFind); // Cleanup any old FIND request
		PeerLocker.Lock lock = locker.getLock(peerIdToFind);
		for (RemotePeer remote : peers) {
			// Skip the peer we are looking for
			if (remote.getGuid() == peerIdToFind) {
				if (log.isTraceEnabled()) {
					log.trace("FIND RENDEZVOUS: Skipping remote peer that IS who we are trying to find - peerIdToFind="
							+ peerIdToFind + ", remote=" + remote);
				}
				continue; // try the next one
			}

			// Skip peers that do not offer reflector service
			if (reflectorPeerOnly && remote.getReflectorLocation() == null) {
				if (log.isTraceEnabled()) {
					log.trace("FIND RENDEZVOUS: Skipping remote peer that does not offer Reflector - peerIdToFind="
							+ peerIdToFind + ", remote=" + remote);
				}
				continue; // try the next one
			}

			// The message is sent while holding the monitor, so a reply cannot call notifyAll
			// before wait starts. Each remote gets a fresh lock, so an earlier result is not reused.
			locker.removeLock(peerIdToFind);
			lock = locker.getLock(peerIdToFind);
			synchronized (lock) {
				try {
					remote.sendMessage(new FindPeerMessage(peerIdToFind));
					lock.wait(timeout);
				} catch (InterruptedException e) {
					// Thread.interrupted() clears the interrupt flag, so the loop keeps querying
					// the remaining peers.
					Thread.interrupted();
				} catch (PeerUnavailableException e) {
					log.warn("PeerUnavailableException in findRendezvousPeers() - remote=" + remote);
				} catch (Throwable e) {
					log.warn("Unhandled", e);
				}
				PeerLocation result = (PeerLocation) lock.getResult();
				if (result != null) {
					connectedPeers.add(remote);
				}
			}
		}

		return connectedPeers.toArray(new RemotePeer[connectedPeers.size()]);
	}

	void update(PeerFoundMessage message) {
		long peerId = message.getLocation().getPeerId();
		locker.notifyLock(peerId, message.getLocation());
	}

	void update(PeerNotFoundMessage message) {
		long peerId = message.getPeerId();
		// A not-found reply only wakes the waiter. A null result is never stored, so it cannot
		// erase an earlier found location.
		locker.notifyLock(peerId, null);
	}

}
