/*
 * Abstract base for NAT messages that stores a NAT id and a target peer id and finds the sending
 * peer through the message session. Both ids are zero after the no-argument constructor until the
 * setters fill them.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.EmptyMessage;
import com.renrilin.messaging.peer.RemotePeer;

public abstract class NATMessage extends EmptyMessage implements IPeerMessage {
	private static final long serialVersionUID = 7926429773477959667L;

	private long natId;
	private long targetPeerId;

	public NATMessage() {

	}

	public NATMessage(long natId, long targetPeerId) {
		setNatId(natId);
		setTargetPeerId(targetPeerId);
	}

	public long getNatId() {
		return natId;
	}

	public void setNatId(long natId) {
		this.natId = natId;
	}

	public long getTargetPeerId() {
		return targetPeerId;
	}

	public void setTargetPeerId(long targetPeerId) {
		this.targetPeerId = targetPeerId;
	}

	public RemotePeer getRemotePeer() {
		return getSession().getRemotePeer();
	}

	public long getRemoteGuid() {
		// Yields -1 when getRemotePeer returns null.
		return PeerMessageUtil.getRemoteGuid(getRemotePeer());
	}

}
