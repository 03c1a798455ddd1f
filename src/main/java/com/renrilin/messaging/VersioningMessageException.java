/*
 * Checked MessageException subtype that only wraps a cause, with or without a message of its own.
 */
package com.renrilin.messaging;

public class VersioningMessageException extends MessageException {

    private static final long serialVersionUID = 4289839633229760002L;

    public VersioningMessageException(Throwable e) {
        super(e);
    }

    public VersioningMessageException(String msg, Throwable e) {
        super(msg, e);
    }
}
