/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.types;

/**
 * The GUID of a COM class.
 */
public class CLSID extends GUID {

    public CLSID(String guid) {
        super(guid);
    }

    public static CLSID create(String guid) {
        return new CLSID(guid);
    }
}
