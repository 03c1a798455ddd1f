/*
 * Thrown when a JSON value's Java type does not fit the proto field it should fill; built from
 * either text or a cause.
 */
package com.renrilin.messaging.util;

public class BadJsonTypeForFieldException extends JsonProtoConversionException {

    private static final long serialVersionUID = 1L;

    public BadJsonTypeForFieldException(String msg) {
        super(msg);
    }

    public BadJsonTypeForFieldException(Throwable t) {
        super(t);
    }
}
