/*
 * A priority message bound for a particular peer, exposing the target RemotePeer and a remote guid
 * value.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.peer.RemotePeer;

public interface IPeerMessage extends IPriorityMessage {
    public static final long serialVersionUID = 6088561577153208252L;

    /**
     * The peer whom should get this message
     */
    public RemotePeer getRemotePeer();

    public long getRemoteGuid();
}
