/*
 * Stand-in for JNIWrapper's Str, a zero-ended native string; see Parameter.
 */
package com.jniwrapper;

/**
 * A string of the platform's wide characters, as the Windows functions named through
 * win32.FunctionName take.
 */
public class Str extends Parameter {

    private final String value;
    private final int charLength;

    public Str(String value) {
        this(value, 2);
    }

    protected Str(String value, int charLength) {
        this.value = value;
        this.charLength = charLength;
    }

    @Override
    public int getLength() {
        return (value.length() + 1) * charLength;
    }

    @Override
    public String toString() {
        return value;
    }
}
