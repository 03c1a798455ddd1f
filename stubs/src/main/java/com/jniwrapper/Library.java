/*
 * Stand-in for JNIWrapper's Library, a native library; see Parameter. No native library can be
 * loaded here.
 */
package com.jniwrapper;

public class Library {

    private final String name;

    public Library(String name) {
        this.name = name;
    }

    public void load() {
        throw new UnsatisfiedLinkError("no native library " + name + " on this system");
    }

    public Function getFunction(String functionName) {
        throw new UnsatisfiedLinkError("no native library " + name + " on this system, so no " + functionName);
    }
}
