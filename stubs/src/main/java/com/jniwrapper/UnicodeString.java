/*
 * Stand-in for JNIWrapper's UnicodeString, a UTF-16 string; see Parameter.
 */
package com.jniwrapper;

public class UnicodeString extends WideString {

    public UnicodeString(String value) {
        super(value);
    }
}
