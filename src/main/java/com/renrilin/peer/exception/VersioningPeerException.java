/*
 * PeerException subtype that can only be built by wrapping a cause.
 */
package com.renrilin.peer.exception;

public class VersioningPeerException extends PeerException {
    private static final long serialVersionUID = -456960511223068716L;

    public VersioningPeerException(Throwable t) {
        super(t);
    }
}
