package com.renrilin.protos.api;

/**
 * Thrown when a protocol buffer message cannot be turned into the object it stands for.
 */
public class ProtoException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProtoException() {
    }

    public ProtoException(String message) {
        super(message);
    }
}
