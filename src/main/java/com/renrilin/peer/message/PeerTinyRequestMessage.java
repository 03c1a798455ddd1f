/*
 * Base for tiny peer requests. Like the other peer base classes, it resolves the remote peer
 * through the session and reports that peer's guid, or -1 when no remote peer is set.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.TinyRequestMessage;
import com.renrilin.messaging.peer.RemotePeer;

/** @see TinyRequestMessage */
public abstract class PeerTinyRequestMessage extends TinyRequestMessage implements IPeerMessage {
	private static final long serialVersionUID = -3462295498363772264L;

	public PeerTinyRequestMessage() {
		super();
	}

	@Override
	public RemotePeer getRemotePeer() {
		return getSession().getRemotePeer();
	}

	@Override
	public long getRemoteGuid() {
		return PeerMessageUtil.getRemoteGuid(getRemotePeer());
	}
}
