/*
 * Stand-in for JNIWrapper's LongInt, a 8-byte signed integer; see Parameter.
 */
package com.jniwrapper;

public class LongInt extends IntegerParameter {

    public LongInt() {
        this(0);
    }

    public LongInt(long value) {
        super(8, true, value);
    }
}
