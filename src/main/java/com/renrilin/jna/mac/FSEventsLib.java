/*
 * Maps a native file-watching API. create_watcher takes five callbacks and the paths to watch, and
 * returns an opaque C42FileWatcher handle. Every other function here takes that handle as its
 * first argument, to start or stop watching, change the watched paths, wake the watcher, set its
 * log level or invalidate it. The interface has no INSTANCE, so a caller must load it with
 * Native.loadLibrary before use.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public interface FSEventsLib extends Library {

    public static interface file_created_callback extends Callback {
        public void apply(String filePath, boolean recursive);
    }
    public static interface file_modified_callback extends Callback {
        public void apply(String filePath, boolean recursive);
    }
    public static interface file_deleted_callback extends Callback {
        public void apply(String filePath, boolean recursive);
    }
    public static interface scan_directory_callback extends Callback {
        public void apply(String dirPath);
    }
    public static interface events_finished_callback extends Callback {
        public void apply();
    }

    public static class C42FileWatcher extends PointerType {
        public C42FileWatcher(Pointer address) { super(address); }
        public C42FileWatcher() { }
    };

    /**
     * pathsLength tells native code how many entries to read from pathsToWatch, so it should equal
     * the array length; keep the callback objects referenced while the watcher lives, because JNA
     * can free a garbage-collected callback that native code still calls.
     */
    public C42FileWatcher create_watcher(
        file_created_callback fileCreateCallback,
        file_modified_callback fileModifyCallback,
        file_deleted_callback fileDeleteCallback,
        scan_directory_callback dirScanCallback,
        events_finished_callback eventFinishCallback,
        String[] pathsToWatch,
        int pathsLength
    );

    public void invalidate(C42FileWatcher watcher);
    public void start_watching_all(C42FileWatcher watcher);
    public void stop_watching_all(C42FileWatcher watcher);
    public void add_path(C42FileWatcher watcher, String pathToWatch);
    public void add_paths(C42FileWatcher watcher, String[] pathsToWatch, int pathsLength);
    public void remove_path(C42FileWatcher watcher, String pathToRemove);
    public void remove_paths(C42FileWatcher watcher, String[] pathsToRemove, int pathsLength);
    public void wakeup(C42FileWatcher watcher);
    public void set_log_level(C42FileWatcher watcher, int logLevel);
}
