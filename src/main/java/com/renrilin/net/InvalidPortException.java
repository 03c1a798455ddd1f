package com.renrilin.net;

import com.renrilin.exception.DebugRuntimeException;

/**
 * Thrown when a port number is out of range.
 */
public class InvalidPortException extends DebugRuntimeException {
    private static final long serialVersionUID = -1L;

    public InvalidPortException(String message, Object... objects) {
        super(message, objects);
    }

    public InvalidPortException(String message, Throwable cause, Object... objects) {
        super(message, cause, objects);
    }
}
