/*
 * Abstract base for peer messages that carry one PeerLocation, which subclasses reach through the
 * protected field. The location may be null, and toString then reports "no location".
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;

import java.io.Serializable;

public abstract class PeerLocationMessage2 extends PeerMessage implements ISecureMessage, Serializable {
	private static final long serialVersionUID = -6536112095603171526L;

	protected PeerLocation location;

	public PeerLocationMessage2() {
		super();
	}

	public PeerLocationMessage2(PeerLocation location) {
		super();
		this.location = location;
	}

	public PeerLocationMessage2(long peerId, ILocation location) {
		super();
		// Wraps the given peer id and location into a new PeerLocation.
		this.location = new PeerLocation(peerId, location);
	}

	public PeerLocation getLocation() {
		return location;
	}

	public void setLocation(PeerLocation location) {
		this.location = location;
	}

	@Override
	public String toString() {
		// The format is the full class name, a colon, then the location's text.
		if (location != null)
			return getClass().getName() + ":" + location.toString();
		return getClass().getName() + ":" + "no location";
	}
}
