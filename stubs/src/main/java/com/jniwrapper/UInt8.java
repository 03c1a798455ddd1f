/*
 * Stand-in for JNIWrapper's UInt8, a 1-byte unsigned integer; see Parameter.
 */
package com.jniwrapper;

public class UInt8 extends IntegerParameter {

    public UInt8() {
        this(0);
    }

    public UInt8(long value) {
        super(1, false, value);
    }
}
