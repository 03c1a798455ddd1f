/*
 * Peer event that also records the attempt count given by its creator and appends it to
 * PeerEvent's text, e.g. "... Attempts: 3".
 */
package com.renrilin.messaging.event;

import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

public class ConnectingEvent extends PeerEvent {
    private static final long serialVersionUID = 6167262979162744147L;
    /**
     * Stored as passed; nothing keeps it positive.
     */
    private int attemptCount = 0;

    public ConnectingEvent(int attemptCount, PeerLayer source, RemotePeer target) {
        super(source, target);
        this.attemptCount = attemptCount;
    }

    public int getAttemptCount() {
        return this.attemptCount;
    }

    @Override
    public String toString() {
        return super.toString() + " Attempts: " + this.attemptCount;
    }

}
