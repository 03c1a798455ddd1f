/*
 * Binds a native open-file filter. LoadDriver starts it, registering the event and log callbacks
 * and the path lists, and UnloadDriver stops it.
 */
package com.renrilin.jna.platform.win32;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

public interface OpenFileDetectionLibrary extends Library {
    public static final OpenFileDetectionLibrary INSTANCE = (OpenFileDetectionLibrary) Native.loadLibrary(
            "Code42FilterLib",
            OpenFileDetectionLibrary.class
    );

    public static interface file_opened_callback extends Callback {
        public void apply(WString filePath, WString processName, WString userName, Long processId);
    }

    public static interface log_line_callback extends Callback {
        public void apply(WString logMessage, int logLevel);
    }

    /**
     * Each array is paired with the count after it, and WString maps to a wide-character C string;
     * UnloadDriver takes no handle, so the loaded state lives inside the native library.
     */
    public int LoadDriver(
            file_opened_callback callback,
            log_line_callback logCallback,
            int logLevel,
            WString[] aryListenPaths,
            int listenPathsCount,
            WString[] aryIncludeFolderPaths,
            int iFolderPathsCount,
            WString[] codePaths,
            int codePathsCount
    );

    public void UnloadDriver();
}
