/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.types;

/**
 * Where a COM object is created: in this process or in a server process of its own.
 */
public class ClsCtx extends ComEnumeration {

    public static final ClsCtx INPROC_SERVER = new ClsCtx(0x1);
    public static final ClsCtx LOCAL_SERVER = new ClsCtx(0x4);

    public ClsCtx(long value) {
        super(value);
    }
}
