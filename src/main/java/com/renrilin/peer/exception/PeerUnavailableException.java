package com.renrilin.peer.exception;

/**
 * Thrown when a peer cannot be reached or is not connected.
 */
public class PeerUnavailableException extends PeerException {
    private static final long serialVersionUID = -1L;

    public PeerUnavailableException() {
    }

    public PeerUnavailableException(String message) {
        super(message);
    }

    public PeerUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
