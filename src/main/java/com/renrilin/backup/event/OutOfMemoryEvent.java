/*
 * Carries an OutOfMemoryError with a separate message. getMessage returns that message, not the
 * error's own, and the source may be any object.
 */
package com.renrilin.backup.event;

public class OutOfMemoryEvent extends ABackupEvent {
    
    private static final long serialVersionUID = -7681291439032942799L;
    private final OutOfMemoryError outOfMemoryError;
    private final String message;

    public OutOfMemoryEvent(Object source, OutOfMemoryError outOfMemoryError, String message) {
        super(source);
        this.outOfMemoryError = outOfMemoryError;
        this.message = message;
    }


    public OutOfMemoryError getOutOfMemoryError() {
        return outOfMemoryError;
    }

    public String getMessage() {
        return message;
    }
}
