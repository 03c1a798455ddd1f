package com.ixlatra.service.backup;

import com.renrilin.exception.DebugException;

/**
 * Backup Set & Source guids must be valid/non-temporary.
 */
public class InvalidSourceGuidException extends DebugException {
    /**
     * Constructors mirror DebugException, including a message-with-arguments form.
     */
    private static final long serialVersionUID = -4433199869000705574L;

    public InvalidSourceGuidException() {
        super();
    }

    /**
     * @param message
     */
    public InvalidSourceGuidException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public InvalidSourceGuidException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public InvalidSourceGuidException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     * @param args
     */
    public InvalidSourceGuidException(String message, Object... args) {
        super(message, args);
    }
}
