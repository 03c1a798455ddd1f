/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.types;

import com.jniwrapper.Parameter;

/**
 * An OLE date: days since 30 December 1899, as a double.
 */
public class Date extends Parameter {

    @Override
    public int getLength() {
        return 8;
    }
}
