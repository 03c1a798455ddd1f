/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32;

/**
 * The name of a Windows function that has an ANSI and a wide-character export.
 */
public class FunctionName {

    private final String name;

    public FunctionName(String name) {
        this.name = name;
    }

    /**
     * The name of the wide-character export, which takes com.jniwrapper.Str arguments.
     */
    @Override
    public String toString() {
        return name + "W";
    }
}
