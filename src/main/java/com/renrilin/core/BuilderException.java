package com.renrilin.core;

/**
 * Thrown when a builder is asked to build an object whose required fields are missing or wrong.
 */
public class BuilderException extends CoreException {

    private static final long serialVersionUID = 2660216574926051302L;

    public BuilderException(String msg, Object... params) {
        super(msg, params);
    }
}
