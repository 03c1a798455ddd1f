package com.renrilin.peer.exception;

/**
 * Exception thrown when an activity is invoked during an invalid connection phase
 */
public class InvalidConnectStateException extends PeerException {

    private static final long serialVersionUID = 6653844007368168533L;

    /**
     * The message should name the activity and the phase in which it was rejected.
     */
    public InvalidConnectStateException(final String message) {
        super(message);
    }

}
