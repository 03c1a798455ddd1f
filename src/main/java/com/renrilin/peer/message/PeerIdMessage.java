/*
 * Abstract base for peer messages that carry a single peer id, which stays zero until set through
 * the constructor or the setter.
 */
package com.renrilin.peer.message;

public abstract class PeerIdMessage extends PeerMessage {
	private static final long serialVersionUID = -2756344295899058307L;

	private long peerId;

	public PeerIdMessage() {
		super();
	}

	public PeerIdMessage(long peerId) {
		this.peerId = peerId;
	}

	public long getPeerId() {
		return peerId;
	}

	public void setPeerId(long peerId) {
		this.peerId = peerId;
	}

}
