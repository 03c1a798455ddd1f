/*
 * Base peer message that resolves the remote peer through its session and reports that peer's
 * guid, or -1 when there is none.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.peer.RemotePeer;

public abstract class PeerMessage extends Message implements IPeerMessage {
	private static final long serialVersionUID = -5937501591314219029L;

	public PeerMessage() {
		super();
	}

	public RemotePeer getRemotePeer() {
		return getSession().getRemotePeer();
	}

	public long getRemoteGuid() {
		return PeerMessageUtil.getRemoteGuid(getRemotePeer());
	}
}
