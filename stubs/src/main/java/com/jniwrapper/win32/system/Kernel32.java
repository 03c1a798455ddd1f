/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.system;

import com.jniwrapper.Library;

/**
 * The Windows kernel32 library, which cannot be loaded here.
 */
public class Kernel32 extends Library {

    private Kernel32() {
        super("kernel32");
    }

    public static Kernel32 getInstance() {
        Kernel32 kernel32 = new Kernel32();
        kernel32.load();
        return kernel32;
    }
}
