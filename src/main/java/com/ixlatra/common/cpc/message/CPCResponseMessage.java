/*
 * Abstract base for these response messages. It inherits peer response state and adds a toString
 * that summarises that state for logs.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerResponseMessage;

public abstract class CPCResponseMessage extends PeerResponseMessage implements ICPCSourceMessage, ISecureMessage {

	private static final long serialVersionUID = 2840387338706071792L;

	public CPCResponseMessage() {
		super();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[");
		buffer.append("remoteId=").append(getRemoteId());
		// The session id appears only when a session is set, and the remote guid only when a
		// remote peer is also set.
		if (getSession() != null) {
			buffer.append(", session=").append(getSession().getSessionId());
			if (getRemotePeer() != null) {
				buffer.append(", remoteGuid=").append(getRemoteGuid());
			}
		}
		if (!isSuccess()) {
			StringBuffer ebuffer = new StringBuffer();
			// Errors print as SimpleClassName.CONSTANT joined by commas, so two errors give
			// "errors=E.A, E.B". They appear only when isSuccess() is false.
			for (Enum<?> e : errorSet()) {
				if (ebuffer.length() > 0) {
					ebuffer.append(", ");
				}
				ebuffer.append(e.getClass().getSimpleName()).append(".").append(e.name());
			}
			buffer.append(", errors=").append(ebuffer);
		}
		// The output ends with a trailing space after the closing bracket.
		buffer.append("] ");
		return buffer.toString();
	}

}
