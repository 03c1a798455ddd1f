/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

/**
 * An OLE Automation string.
 */
public class BStr extends Parameter {

    private String value;

    public BStr() {
    }

    public BStr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int getLength() {
        return 8;
    }

    @Override
    public String toString() {
        return value;
    }
}
