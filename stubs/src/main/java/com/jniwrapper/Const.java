/*
 * Stand-in for JNIWrapper's Const, a value passed that the native side must not change; see
 * Parameter.
 */
package com.jniwrapper;

public class Const extends Parameter {

    private final Parameter value;

    public Const(Parameter value) {
        this.value = value;
    }

    @Override
    public int getLength() {
        return value.getLength();
    }
}
