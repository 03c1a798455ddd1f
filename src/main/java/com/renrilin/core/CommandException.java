/*
 * Exception carrying an error category as any enum constant, so callers can supply their own error
 * enums in place of the local Error type. When a constructor gets no category, the category
 * defaults to SYSTEM.
 */
package com.renrilin.core;

public class CommandException extends CoreException {

    private static final long serialVersionUID = -7518662320604649431L;

    public enum Error {
        SYSTEM
    }

    private Enum<?> error = Error.SYSTEM;

    public CommandException(Throwable t) {
        super(t);
    }

    public CommandException(String msg, Object... params) {
        super(msg, params);
    }

    public CommandException(Enum<?> error, String msg) {
        super(msg);
        this.error = error;
    }

    public CommandException(Enum<?> error, Throwable t) {
        super(t);
        this.error = error;
    }

    public CommandException(Enum<?> error, String msg, Object... params) {
        super(msg, params);
        this.error = error;
    }

    /**
     * A null passed to a constructor's error argument is still reported as SYSTEM, so callers
     * never receive null here.
     */
    public Enum<?> getError() {
        return this.error == null ? Error.SYSTEM : this.error;
    }

    @Override
    public String toString() {
        // For example, an exception built with Error.SYSTEM prints as "SYSTEM " followed by the
        // usual throwable text.
        return getError() + " " + super.toString();
    }
}
