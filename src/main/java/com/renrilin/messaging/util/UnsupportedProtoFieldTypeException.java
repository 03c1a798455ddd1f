/*
 * Thrown for a proto field whose Java type the JSON converter has no case for.
 */
package com.renrilin.messaging.util;

public class UnsupportedProtoFieldTypeException extends JsonProtoConversionException {

    private static final long serialVersionUID = 1L;

    public UnsupportedProtoFieldTypeException(String msg) {
        super(msg);
    }
}
