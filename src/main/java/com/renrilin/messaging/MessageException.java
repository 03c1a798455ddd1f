package com.renrilin.messaging;

/**
 * Thrown when a message cannot be sent, received or handled.
 */
public class MessageException extends Exception {

    private static final long serialVersionUID = -1L;

    public MessageException() {
    }

    public MessageException(String message) {
        super(message);
    }

    public MessageException(Throwable cause) {
        super(cause);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
