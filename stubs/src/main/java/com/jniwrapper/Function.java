/*
 * Stand-in for JNIWrapper's Function, a native function; see Parameter. Library never hands one
 * out here, since no native library can be loaded.
 */
package com.jniwrapper;

public class Function {

    private final String name;

    private Function(String name) {
        this.name = name;
    }

    /**
     * Calls the function with the arguments, putting its result in returnValue.
     */
    public void invoke(Parameter returnValue, Parameter... arguments) {
        throw new UnsatisfiedLinkError("no native function " + name + " on this system");
    }
}
