/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

/**
 * An OLE Automation value of any type; only strings are held here.
 */
public class Variant extends Parameter {

    private BStr bstrVal;

    public Variant() {
    }

    public Variant(BStr value) {
        bstrVal = value;
    }

    /**
     * The value for an optional argument that is left out.
     */
    public static Variant createUnspecifiedParameter() {
        return new Variant();
    }

    public BStr getBstrVal() {
        return bstrVal;
    }

    @Override
    public int getLength() {
        return 16;
    }
}
