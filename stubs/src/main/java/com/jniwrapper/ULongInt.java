/*
 * Stand-in for JNIWrapper's ULongInt, a 8-byte unsigned integer; see Parameter.
 */
package com.jniwrapper;

public class ULongInt extends IntegerParameter {

    public ULongInt() {
        this(0);
    }

    public ULongInt(long value) {
        super(8, false, value);
    }
}
