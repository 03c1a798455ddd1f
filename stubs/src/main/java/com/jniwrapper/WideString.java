/*
 * Stand-in for JNIWrapper's WideString, a zero-ended UTF-16 string; see Parameter.
 */
package com.jniwrapper;

public class WideString extends Str {

    public WideString() {
        this("");
    }

    public WideString(String value) {
        super(value, 2);
    }
}
