package com.renrilin.peer.exception;

/**
 * Thrown when work with a peer fails.
 */
public class PeerException extends Exception {
    private static final long serialVersionUID = -1L;

    public PeerException() {
    }

    public PeerException(String message) {
        super(message);
    }

    public PeerException(Throwable cause) {
        super(cause);
    }

    public PeerException(String message, Throwable cause) {
        super(message, cause);
    }
}
