/*
 * Stand-in for JNIWrapper's Int16, a 2-byte signed integer; see Parameter.
 */
package com.jniwrapper;

public class Int16 extends IntegerParameter {

    public Int16() {
        this(0);
    }

    public Int16(long value) {
        super(2, true, value);
    }
}
