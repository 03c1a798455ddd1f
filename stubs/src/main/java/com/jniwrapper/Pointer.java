/*
 * Stand-in for JNIWrapper's Pointer; see Parameter.
 */
package com.jniwrapper;

/**
 * A pointer to another value, which the native side reads or fills; null stands for NULL.
 */
public class Pointer extends Parameter {

    private final Parameter referencedObject;

    public Pointer(Parameter referencedObject) {
        this.referencedObject = referencedObject;
    }

    /**
     * A pointer that may be NULL, as when null is given.
     */
    public Pointer(Parameter referencedObject, boolean nullable) {
        this(referencedObject);
    }

    public Parameter getReferencedObject() {
        return referencedObject;
    }

    @Override
    public int getLength() {
        return 8;
    }

    /**
     * A pointer to a value that the native side only reads.
     */
    public static class Const extends Pointer {

        public Const(Parameter referencedObject) {
            super(referencedObject);
        }
    }

    /**
     * An untyped pointer held as its address.
     */
    public static class Void extends ULongInt {

        public boolean isNull() {
            return getValue() == 0;
        }
    }
}
