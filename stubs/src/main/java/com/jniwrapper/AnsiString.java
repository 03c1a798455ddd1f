/*
 * Stand-in for JNIWrapper's AnsiString, a zero-ended string of single bytes; see Parameter.
 */
package com.jniwrapper;

import java.nio.charset.StandardCharsets;

public class AnsiString extends Str {

    public AnsiString(String value) {
        super(value, 1);
    }

    /**
     * The bytes as they are, one char each.
     */
    public AnsiString(byte[] bytes) {
        this(new String(bytes, StandardCharsets.ISO_8859_1));
    }
}
