/*
 * Stand-in for JNIWrapper's UInt64, a 8-byte unsigned integer; see Parameter.
 */
package com.jniwrapper;

public class UInt64 extends IntegerParameter {

    public UInt64() {
        this(0);
    }

    public UInt64(long value) {
        super(8, false, value);
    }
}
