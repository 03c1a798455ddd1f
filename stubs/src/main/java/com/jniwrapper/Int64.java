/*
 * Stand-in for JNIWrapper's Int64, a 8-byte signed integer; see Parameter.
 */
package com.jniwrapper;

public class Int64 extends IntegerParameter {

    public Int64() {
        this(0);
    }

    public Int64(long value) {
        super(8, true, value);
    }
}
