/*
 * Binds a native open-file detector. create_detector takes an event callback, a log callback with
 * its level, and three string arrays with their counts, and returns a C42OpenFileDetector handle.
 * start_detection, stop_detection and invalidate_detector act on that handle. Each opened file
 * reaches Java as a file_opened_event passed to file_opened_callback.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Wrapper for "OpenFileDetectionLibrary.h" refer to code42/jna/platform/win32/OpenFileDetectionLibrary.java
 * for details.
 */
@SuppressWarnings("all")
public interface OpenFileDetectionLibrary extends Library {
    public static final OpenFileDetectionLibrary INSTANCE = (OpenFileDetectionLibrary) Native.loadLibrary(
            "cpnative",
            OpenFileDetectionLibrary.class
    );

    public static interface file_opened_callback extends Callback {
        public void apply(file_opened_event event);
    }

    public static interface log_line_callback extends Callback {
        public void apply(String logMessage, int logLevel);
    }

    public static class C42OpenFileDetector extends PointerType {
        public C42OpenFileDetector(Pointer address) { super(address); }
        public C42OpenFileDetector() { }
    };

    /**
     * Mirrors the native event struct; JNA lays the fields out in the order getFieldOrder gives,
     * so that list must match the native declaration, and each String maps to a C char pointer.
     */
    public static class file_opened_event extends Structure {
        public String path;
        public String processName;
        public String userName;
        /**
         * NativeLong takes the size of a C long on the running platform, either 4 or 8 bytes.
         */
        public NativeLong timestamp;

        public file_opened_event() { }

        public file_opened_event(String path, String processName, String userName, NativeLong timestamp) {
            this.path = path;
            this.processName = processName;
            this.userName = userName;
            this.timestamp = timestamp;
        }

        protected file_opened_event newInstance() {
            return new file_opened_event();
        }

        protected List getFieldOrder(){
            return Arrays.asList(new String[]{"path", "processName", "userName", "timestamp"});
        }
    }

    /**
     * Each count tells native code how many entries to read from the array just before it, so pass
     * that array's length.
     */
    public C42OpenFileDetector create_detector(
        file_opened_callback callback,
        log_line_callback logCallback,
        int logLevel,
        String[] includedPaths,
        int includedPathCount,
        String[] excludedPaths,
        int excludedPathCount,
        String[] excludedProcesses,
        int excludedPrcessCount
    );

    public void invalidate_detector(C42OpenFileDetector detector);
    public void start_detection(C42OpenFileDetector detector);
    public void stop_detection(C42OpenFileDetector detector);
}
