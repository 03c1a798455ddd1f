/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;

/**
 * Calls an IDispatch object by name, which needs native code.
 */
public class Automation {

    private final IDispatch dispatch;

    public Automation(IDispatch dispatch) {
        this.dispatch = dispatch;
    }

    public Variant getProperty(String name) throws ComException {
        throw new UnsatisfiedLinkError("COM is not available on this system");
    }
}
