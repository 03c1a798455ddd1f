/*
 * Stand-in for JNIWrapper's UInt16, a 2-byte unsigned integer; see Parameter.
 */
package com.jniwrapper;

public class UInt16 extends IntegerParameter {

    public UInt16() {
        this(0);
    }

    public UInt16(long value) {
        super(2, false, value);
    }
}
