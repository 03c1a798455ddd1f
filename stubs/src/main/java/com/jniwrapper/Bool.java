/*
 * Stand-in for JNIWrapper's Bool, a native boolean; see Parameter.
 */
package com.jniwrapper;

public class Bool extends Parameter {

    private boolean value;

    public boolean getValue() {
        return value;
    }

    @Override
    public int getLength() {
        return 4;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
