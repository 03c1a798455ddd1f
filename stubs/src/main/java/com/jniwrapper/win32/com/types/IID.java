/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.types;

/**
 * The GUID of a COM interface.
 */
public class IID extends GUID {

    public IID(String guid) {
        super(guid);
    }

    public static IID create(String guid) {
        return new IID(guid);
    }
}
