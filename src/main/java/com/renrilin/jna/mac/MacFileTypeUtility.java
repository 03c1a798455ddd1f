/*
 * Exposes one native function that reports a file type for an absolute path as a single byte code.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface MacFileTypeUtility extends Library {
    public static final MacFileTypeUtility INSTANCE = (MacFileTypeUtility) Native.loadLibrary(
            "cpnative",
            MacFileTypeUtility.class
    );

    public byte c42_incomplete_file_type_for_path(String absoluteFilePath);
}
