package com.renrilin.exception;

/**
 * Thrown when a method is given a missing or unusable parameter; the objects are kept for logging.
 */
public class InvalidParamException extends DebugException {

    private static final long serialVersionUID = -6262612683815612375L;

    public InvalidParamException(String message, Object... objects) {
        super(message, objects);
    }
}
