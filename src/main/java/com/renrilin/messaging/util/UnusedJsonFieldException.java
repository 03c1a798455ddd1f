/*
 * Thrown for JSON keys left over after every proto field has consumed its own.
 */
package com.renrilin.messaging.util;

public class UnusedJsonFieldException extends JsonProtoConversionException {

    private static final long serialVersionUID = 1L;

    public UnusedJsonFieldException(String msg) {
        super(msg);
    }
}
