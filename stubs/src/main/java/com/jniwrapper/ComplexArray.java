/*
 * Stand-in for JNIWrapper's ComplexArray, a native array of structs or pointers; see Parameter.
 */
package com.jniwrapper;

public class ComplexArray extends PrimitiveArray {

    public ComplexArray(Parameter[] elements) {
        super(elements);
    }
}
