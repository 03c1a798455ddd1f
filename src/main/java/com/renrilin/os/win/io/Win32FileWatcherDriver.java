/*
 * Bridges a native Windows directory watcher to the program's FileWatcher: each existing directory
 * that is watched gets its own started FileSystemWatcher, kept in a map keyed by path, with this
 * object registered as its listener. Native events arrive in handle, which cleans up the reported
 * name and forwards it as a create, delete or modify call. setFileWatcher must be called before
 * events arrive or stop is called, since both use the field without a null check.
 */
package com.renrilin.os.win.io;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.io.winpack.FileSystemWatcher;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.io.FileInfo;
import com.jniwrapper.win32.io.FileSystemEvent;
import com.jniwrapper.win32.io.FileSystemEventListener;
import com.jniwrapper.win32.io.FileSystemException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class Win32FileWatcherDriver implements IFileWatcherDriver, FileSystemEventListener {
    private static final Logger log = LoggerFactory.getLogger(Win32FileWatcherDriver.class);
    private FileWatcher fileWatcher;
    /**
     * One native watcher per path as passed in, so equal File keys are watched once; the map is
     * only touched inside synchronized methods.
     */
    private final HashMap<File, FileSystemWatcher> fileSystemWatchers = new HashMap<File, FileSystemWatcher>();

    public Win32FileWatcherDriver() {
        assert (SystemProperties.isOs(Os.Windows));

        // Fail early if a native watcher cannot be created
        try {
            // The probe watcher is neither started nor kept; only whether it can be constructed is
            // tested.
            new FileSystemWatcher(".", false);
        } catch (Throwable t) {
            throw new RuntimeException("Exception constructing Win32 file watcher driver - t="+t, t);
        }
    }

    @Override
    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    @Override
    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        // A failure on one path propagates and skips the remaining paths, while directories
        // already started stay in the map.
        for (File path: paths) startWatching(path, watchSubDirs);
    }

    private synchronized void startWatching(File path, boolean watchSubDirs) throws Exception {
        if (path.exists()) {
            if (path.isDirectory()) {
                // A path already watched is left as is, even if watchSubDirs differs from the
                // first call.
                if (!fileSystemWatchers.containsKey(path)) {
                    try {
                        FileSystemWatcher fileSystemWatcher = new FileSystemWatcher(path.getAbsolutePath(), watchSubDirs);
                        fileSystemWatcher.addFileSystemListener(this);

                        FileSystemWatcher.WatcherOptions options = fileSystemWatcher.getOptions();
                        options.setNotifyChangeFileName(true);
                        options.setNotifyChangeDirName(true);
                        options.setNotifyChangeAttributes(false);
                        options.setNotifyChangeSize(true);
                        options.setNotifyLastModified(true);
                        options.setNotifyLastAccess(false);

                        fileSystemWatcher.start();

                        // Recorded only after start succeeds, so a watcher that failed to start is
                        // never stored.
                        fileSystemWatchers.put(path, fileSystemWatcher);
                    } catch (Throwable t) {
                        // Rethrow exception
                        throw new Exception("Exception starting watching path="+path+", "+t, t);
                    }
                }
            } else {
                log.debug("Path is not a directory...not watching - path={}", path);
            }
        } else {
            log.debug("Path does not exist - path={}", path);
        }
    }

    @Override
    public void stopWatchingAll(Collection<File> paths) {
        for (File path: paths) stopWatching(path);
    }

    private synchronized void stopWatching(File path) {
        // Removing before stopping drops the entry even when stop throws; a path that was never
        // watched is a no-op.
        FileSystemWatcher fileSystemWatcher = fileSystemWatchers.remove(path);

        if (fileSystemWatcher != null) {
            try {
                fileSystemWatcher.stop();
            } catch (FileSystemException e1) {
                log.warn("", e1);
            }
        }
    }

    @Override
    public synchronized void stop() {
        // Copied because stopWatching removes keys, which would break iteration over the live key
        // set.
        Collection<File> copy = new ArrayList<File>(fileSystemWatchers.keySet());

        for (File path: copy) stopWatching(path);

        fileWatcher.finished();
    }

    @Override
    public synchronized void wakeup() {}

    @Override
    public void handle(final FileSystemEvent event) {
        final int action = event.getAction();
        final FileInfo fileInfo = event.getFileInfo();
        String filename = fileInfo.getFileName();

        // Strip the first backslash from the reported name
        filename = filename.replaceFirst("\\\\", "");
        // For non-delete events, expand names containing "~" to their canonical path
        if (action != 2) {
            if (filename.contains("~")) {
                try {
                    // A relative name resolves against the process working directory; on failure
                    // the stripped name is kept.
                    filename = new File(filename).getCanonicalPath();
                } catch (Throwable e) {
                    log.warn("Unable to get canonical path after file watcher.", e);
                }
            }
        }

        // Codes 1, 2 and 3 go to create, delete and modify with a null second argument; any other
        // code is dropped.
        switch (action) {
            case 1:    fileWatcher.fileCreated(filename, null);     break;
            case 2:    fileWatcher.fileDeleted(filename, null);     break;
            case 3:    fileWatcher.fileModified(filename, null);    break;
            default:   break;
        }
    }
}
