package com.renrilin.jna;

/**
 * Failure of a native platform call, carrying the call and errno in its message.
 */
public class PlatformException extends Exception {

    private static final long serialVersionUID = -3470316582239084675L;

    public PlatformException(String msg) {
        super(msg);
    }

    public PlatformException(String msg, Throwable t) {
        super(msg, t);
    }
}
