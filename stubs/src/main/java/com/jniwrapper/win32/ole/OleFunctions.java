/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.ole;

import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

/**
 * The OLE library calls.
 */
public class OleFunctions {

    /**
     * Puts the object in its running state.
     */
    public static void oleRun(IUnknown object) throws ComException {
        throw new UnsatisfiedLinkError("OLE is not available on this system");
    }
}
