package com.renrilin.utils;

/**
 * Thrown when an entry cannot be put in a cache.
 */
public class InvalidEntryException extends Exception {

    private static final long serialVersionUID = 8095622385203521474L;

    public InvalidEntryException(String message) {
        super(message);
    }
}
