/*
 * Base for peer request messages. It resolves the remote peer from the session and reports that
 * peer's guid, or -1 when the session has no remote peer.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.peer.RemotePeer;

public abstract class PeerRequestMessage extends RequestMessage implements IPeerMessage {
	private static final long serialVersionUID = -3903011119851150949L;

	public PeerRequestMessage() {
		super();
	}

	public RemotePeer getRemotePeer() {
		return getSession().getRemotePeer();
	}

	public long getRemoteGuid() {
		return PeerMessageUtil.getRemoteGuid(getRemotePeer());
	}
}
