/*
 * Stand-in for JNIWrapper's ShortInt, a 2-byte signed integer; see Parameter.
 */
package com.jniwrapper;

public class ShortInt extends IntegerParameter {

    public ShortInt() {
        this(0);
    }

    public ShortInt(long value) {
        super(2, true, value);
    }
}
