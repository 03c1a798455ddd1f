/*
 * Stand-in for JNIWrapper's ExternalStringPointer, a string that native code allocated; see
 * Parameter.
 */
package com.jniwrapper;

public class ExternalStringPointer extends Pointer.Void {

    public ExternalStringPointer(boolean unicode) {
    }

    /**
     * Reads the string from native memory, which is not reachable here.
     */
    public String readString() {
        throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
    }
}
