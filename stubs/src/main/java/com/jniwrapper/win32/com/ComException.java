/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com;

/**
 * A COM call failed with the HRESULT given.
 */
public class ComException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int hResult;

    public ComException(int hResult, String message) {
        super(message);
        this.hResult = hResult;
    }

    public int getHResult() {
        return hResult;
    }
}
