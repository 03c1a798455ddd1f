/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.types;

import com.jniwrapper.Int32;
import com.jniwrapper.IntegerParameter;

/**
 * A value of a COM enumeration, a 32-bit integer.
 */
public class ComEnumeration extends Int32 {

    public ComEnumeration() {
    }

    public ComEnumeration(long value) {
        super(value);
    }

    public ComEnumeration(IntegerParameter other) {
        super(other.getValue());
    }
}
