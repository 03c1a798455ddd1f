package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;

/**
 * Thrown when trying to add a duplicate service name.
 */
public class DuplicateMessageReceiverException extends DebugRuntimeException {

    private static final long serialVersionUID = 3174375733962089601L;

    /**
     * Both arguments go unchanged to the DebugRuntimeException constructor.
     */
    public DuplicateMessageReceiverException(String message, Object... objects) {
        super(message, objects);
    }

}
