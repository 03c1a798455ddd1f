/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves: the native bridge used by
 * the Windows (COM, WMI, VSS, kernel32) and macOS (Carbon, Cocoa) code. Values are held in Java
 * only; every call that would reach native code or native memory throws UnsatisfiedLinkError, as
 * a missing native library does, so that code compiles here and its callers fail cleanly.
 */
package com.jniwrapper;

/**
 * A value passed to or returned from a native function.
 */
public abstract class Parameter implements Cloneable {

    /**
     * The size of the value in native memory, in bytes.
     */
    public abstract int getLength();

    /**
     * Native memory that holds the value; there is none here.
     */
    public DataBuffer getDataBuffer() {
        throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
    }

    public int getDataBufferOffset() {
        throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
