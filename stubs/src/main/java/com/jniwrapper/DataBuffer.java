/*
 * Stand-in for JNIWrapper's view of native memory; see Parameter. No instance exists here.
 */
package com.jniwrapper;

public interface DataBuffer {

    byte[] readByteArray(int offset, int length);
}
