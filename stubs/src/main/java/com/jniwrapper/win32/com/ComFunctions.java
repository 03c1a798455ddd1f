/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com;

/**
 * The COM library calls.
 */
public class ComFunctions {

    public static void coInitialize() throws ComException {
        throw new UnsatisfiedLinkError("COM is not available on this system");
    }
}
