/*
 * Adds one volume lookup call to JNA's Kernel32 binding.
 */
package com.renrilin.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.win32.W32APIOptions;

/**
 * Additions to {@link Kernel32}.
 */
public interface Kernel32_2 extends Kernel32 {

    /**
     * Instance of this API.
     */
    public static final Kernel32_2 INSTANCE = (Kernel32_2) Native.loadLibrary(
            "kernel32",
            Kernel32_2.class,
            W32APIOptions.UNICODE_OPTIONS
    );

    /**
     * UNICODE_OPTIONS binds this to the wide-character variant; cchBufferLength counts chars in
     * lpszVolumeName, not bytes, and a false return means the call failed.
     */
    boolean GetVolumeNameForVolumeMountPoint(WString lpszVolumeMountPoint, char[] lpszVolumeName, int cchBufferLength);
}
