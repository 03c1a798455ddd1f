/*
 * Base class for response messages whose toString builds a bracketed summary: class name, hash
 * code, remote id, session and peer details, and any errors.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerResponseMessage;

public abstract class CPSResponseMessage extends PeerResponseMessage implements ISecureMessage {
    private static final long serialVersionUID = -820155969112183649L;

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[");
        buffer.append("remoteId=").append(getRemoteId());
        // The session id is read only when a session exists, and the remote guid only when a
        // remote peer is also present.
        if (getSession() != null) {
            buffer.append(", session=").append(getSession().getSessionId());
            if (getRemotePeer() != null) {
                buffer.append(", remoteGuid=").append(getRemoteGuid());
            }
        }
        if (!isSuccess()) {
            final StringBuffer ebuffer = new StringBuffer();
            for (Enum e : errorSet()) {
                if (ebuffer.length() > 0) {
                    ebuffer.append(", ");
                }
                ebuffer.append(e.toString());
            }
            // With errors A and B this appends ", errors=[A, B]".
            buffer.append(", errors=[").append(ebuffer).append("]");
        }
        // The trailing space separates this summary from whatever subclass toString methods append
        // after it.
        buffer.append("] ");
        return buffer.toString();
    }
}
