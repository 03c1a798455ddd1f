/*
 * Stand-in for JNIWrapper's Int8, a 1-byte signed integer; see Parameter.
 */
package com.jniwrapper;

public class Int8 extends IntegerParameter {

    public Int8() {
        this(0);
    }

    public Int8(long value) {
        super(1, true, value);
    }
}
