/*
 * A checked exception with only the four standard Exception constructors, each passing its message
 * and cause straight to the superclass, so callers must catch or declare it.
 */
package com.ixlatra.service.backup;

public class InvalidArchiveException extends Exception {
    private static final long serialVersionUID = -611171059520090061L;

    public InvalidArchiveException() {
        super();
    }

    /**
     * @param message
     */
    public InvalidArchiveException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public InvalidArchiveException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public InvalidArchiveException(String message, Throwable cause) {
        super(message, cause);
    }

}
