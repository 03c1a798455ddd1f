/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.types;

/**
 * A COM class, named by its CLSID.
 */
public abstract class CoClass implements Cloneable {

    public CoClass() {
    }

    public CoClass(CoClass other) {
    }

    public abstract CLSID getCLSID();
}
