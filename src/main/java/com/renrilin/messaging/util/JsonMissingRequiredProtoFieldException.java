/*
 * Thrown when the JSON object lacks a key for a field the proto marks as required.
 */
package com.renrilin.messaging.util;

public class JsonMissingRequiredProtoFieldException extends JsonProtoConversionException {

    private static final long serialVersionUID = 1L;

    public JsonMissingRequiredProtoFieldException(String msg) {
        super(msg);
    }
}
