/*
 * Stand-in for JNIWrapper's Int32, a 4-byte signed integer; see Parameter.
 */
package com.jniwrapper;

public class Int32 extends IntegerParameter {

    public Int32() {
        this(0);
    }

    public Int32(long value) {
        super(4, true, value);
    }
}
