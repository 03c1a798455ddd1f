package com.renrilin.os.mac.fsevents;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.jna.mac.FSEventsLib;
import com.sun.jna.Native;

import java.io.File;
import java.util.Collection;

/**
 * Mac driver for FileWatcher over the native FSEvents watcher. A folder the watcher asks to be
 * scanned again is reported as modified.
 */
public class FSEventsWatcherDriver implements IFileWatcherDriver {

    private final FSEventsLib lib = (FSEventsLib) Native.loadLibrary("cpnative", FSEventsLib.class);

    private FileWatcher fileWatcher;
    private FSEventsLib.C42FileWatcher watcher;

    // Held in fields so the native side never calls a collected callback.
    private final FSEventsLib.file_created_callback created = new FSEventsLib.file_created_callback() {
        @Override
        public void apply(String filePath, boolean recursive) {
            fileWatcher.fileCreated(filePath, null);
        }
    };
    private final FSEventsLib.file_modified_callback modified = new FSEventsLib.file_modified_callback() {
        @Override
        public void apply(String filePath, boolean recursive) {
            fileWatcher.fileModified(filePath, null);
        }
    };
    private final FSEventsLib.file_deleted_callback deleted = new FSEventsLib.file_deleted_callback() {
        @Override
        public void apply(String filePath, boolean recursive) {
            fileWatcher.fileDeleted(filePath, null);
        }
    };
    private final FSEventsLib.scan_directory_callback scan = new FSEventsLib.scan_directory_callback() {
        @Override
        public void apply(String dirPath) {
            fileWatcher.fileModified(dirPath, Boolean.TRUE);
        }
    };
    private final FSEventsLib.events_finished_callback finished = new FSEventsLib.events_finished_callback() {
        @Override
        public void apply() {
            fileWatcher.finished();
        }
    };

    @Override
    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    @Override
    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        String[] pathArray = toPaths(paths);
        if (watcher == null) {
            watcher = lib.create_watcher(created, modified, deleted, scan, finished, pathArray, pathArray.length);
            lib.start_watching_all(watcher);
        } else {
            lib.add_paths(watcher, pathArray, pathArray.length);
        }
    }

    @Override
    public synchronized void stopWatchingAll(Collection<File> paths) {
        if (watcher != null) {
            String[] pathArray = toPaths(paths);
            lib.remove_paths(watcher, pathArray, pathArray.length);
        }
    }

    @Override
    public synchronized void stop() {
        if (watcher != null) {
            lib.stop_watching_all(watcher);
            lib.invalidate(watcher);
            watcher = null;
        }
        fileWatcher.finished();
    }

    @Override
    public synchronized void wakeup() {
        if (watcher != null) {
            lib.wakeup(watcher);
        }
    }

    private static String[] toPaths(Collection<File> paths) {
        String[] pathArray = new String[paths.size()];
        int i = 0;
        for (File path : paths) {
            pathArray[i++] = path.getAbsolutePath();
        }
        return pathArray;
    }
}
