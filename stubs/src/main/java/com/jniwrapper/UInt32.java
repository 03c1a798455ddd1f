/*
 * Stand-in for JNIWrapper's UInt32, a 4-byte unsigned integer; see Parameter.
 */
package com.jniwrapper;

public class UInt32 extends IntegerParameter {

    public UInt32() {
        this(0);
    }

    public UInt32(long value) {
        super(4, false, value);
    }
}
