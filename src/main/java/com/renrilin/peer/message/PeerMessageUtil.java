/*
 * Returns the guid of a remote peer, or -1 when the peer is null.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.peer.RemotePeer;

@Deprecated
public abstract class PeerMessageUtil {
	@Deprecated
	public static long getRemoteGuid(RemotePeer peer) {
		if (peer != null) {
			return peer.getGuid();
		}
		return -1;
	}
}
