package com.renrilin.auth;

/**
 * Thrown when a permission string or class cannot be parsed.
 */
public class ParseException extends RuntimeException {
    private static final long serialVersionUID = -1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
