/*
 * Checked base type for JSON-to-proto conversion failures: subclasses name the specific cause, and
 * the Throwable constructor wraps any other cause.
 */
package com.renrilin.messaging.util;

public class JsonProtoConversionException extends Exception {
    private static final long serialVersionUID = 1L;

    public JsonProtoConversionException(String msg) {
        super(msg);
    }

    public JsonProtoConversionException(Throwable t) {
        super(t);
    }
}
