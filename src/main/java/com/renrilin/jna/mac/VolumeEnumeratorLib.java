/*
 * Fetches the mounted volume paths from native code as a string array and a count, both returned
 * through out-parameters.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public interface VolumeEnumeratorLib extends Library {
    public static final VolumeEnumeratorLib INSTANCE = (VolumeEnumeratorLib) Native.loadLibrary(
            "cpnative",
            VolumeEnumeratorLib.class
    );

    public int c42_fetch_volumes(PointerByReference volumePaths, PointerByReference volumePathCount);
    /**
     * Frees the array that c42_fetch_volumes returned; pass that same pointer and its entry count.
     */
    public void c42_free_cstring_array(Pointer stringArray, int length);
}
