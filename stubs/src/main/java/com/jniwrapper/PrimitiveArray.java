/*
 * Stand-in for JNIWrapper's PrimitiveArray, a native array; see Parameter.
 */
package com.jniwrapper;

public class PrimitiveArray extends Parameter {

    private final Parameter[] elements;

    public PrimitiveArray(Parameter[] elements) {
        this.elements = elements;
    }

    /**
     * An array of count copies of the element.
     */
    public PrimitiveArray(Parameter element, int count) {
        elements = new Parameter[count];
        for (int i = 0; i < count; i++) {
            elements[i] = (Parameter) element.clone();
        }
    }

    public PrimitiveArray(byte[] bytes) {
        elements = new Parameter[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            elements[i] = new Int8(bytes[i]);
        }
    }

    /**
     * The low byte of each element.
     */
    public byte[] getBytes() {
        byte[] bytes = new byte[elements.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((IntegerParameter) elements[i]).getValue();
        }
        return bytes;
    }

    @Override
    public int getLength() {
        int length = 0;
        for (Parameter element : elements) {
            length += element.getLength();
        }
        return length;
    }
}
