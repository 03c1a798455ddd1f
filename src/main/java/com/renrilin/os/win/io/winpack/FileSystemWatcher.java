package com.renrilin.os.win.io.winpack;

import com.jniwrapper.win32.io.FileInfo;
import com.jniwrapper.win32.io.FileSystemEvent;
import com.jniwrapper.win32.io.FileSystemEventListener;
import com.jniwrapper.win32.io.FileSystemException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches one Windows folder with ReadDirectoryChangesW on its own thread. Each change is handed to
 * the listeners with the native action code and the name "folder\relative path".
 */
public class FileSystemWatcher {

    private static final Logger log = LoggerFactory.getLogger(FileSystemWatcher.class);

    private static final int FILE_LIST_DIRECTORY = 0x0001;
    private static final int BUFFER_SIZE = 64 * 1024;

    private final String path;
    private final boolean watchSubtree;
    private final WatcherOptions options = new WatcherOptions();
    private final List<FileSystemEventListener> listeners = new CopyOnWriteArrayList<FileSystemEventListener>();
    private final Kernel32 kernel32;
    private volatile WinNT.HANDLE handle;

    /**
     * Fails as the native library does when kernel32 cannot be loaded.
     */
    public FileSystemWatcher(String path, boolean watchSubtree) {
        this.path = path;
        this.watchSubtree = watchSubtree;
        this.kernel32 = Kernel32.INSTANCE;
    }

    public WatcherOptions getOptions() {
        return options;
    }

    public void addFileSystemListener(FileSystemEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void start() throws FileSystemException {
        WinNT.HANDLE h = kernel32.CreateFile(path, FILE_LIST_DIRECTORY,
                WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE | WinNT.FILE_SHARE_DELETE, null, WinNT.OPEN_EXISTING,
                WinNT.FILE_FLAG_BACKUP_SEMANTICS, null);
        if (WinBase.INVALID_HANDLE_VALUE.equals(h)) {
            throw new FileSystemException("Unable to open folder " + path + ", error=" + kernel32.GetLastError());
        }
        handle = h;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                watch(h);
            }
        }, "FileSystemWatcher");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closing the handle ends the pending read, which ends the watching thread.
     */
    public synchronized void stop() throws FileSystemException {
        WinNT.HANDLE h = handle;
        handle = null;
        if (h != null && !kernel32.CloseHandle(h)) {
            throw new FileSystemException("Unable to close folder " + path + ", error=" + kernel32.GetLastError());
        }
    }

    private void watch(WinNT.HANDLE h) {
        WinNT.FILE_NOTIFY_INFORMATION info = new WinNT.FILE_NOTIFY_INFORMATION(BUFFER_SIZE);
        IntByReference bytesReturned = new IntByReference();
        while (handle == h) {
            if (!kernel32.ReadDirectoryChangesW(h, info, BUFFER_SIZE, watchSubtree, options.getNotifyFilter(),
                    bytesReturned, null, null)) {
                if (handle == h) {
                    log.warn("Stopped watching {}, error={}", path, kernel32.GetLastError());
                }
                return;
            }
            if (bytesReturned.getValue() == 0) {
                continue;
            }
            for (WinNT.FILE_NOTIFY_INFORMATION entry = info; entry != null; entry = entry.next()) {
                FileSystemEvent event = new FileSystemEvent(entry.Action, new FileInfo(path + "\\" + entry.getFilename()));
                for (FileSystemEventListener listener : listeners) {
                    listener.handle(event);
                }
            }
        }
    }

    /**
     * Which kinds of change are reported.
     */
    public static class WatcherOptions {
        private int notifyFilter;

        public int getNotifyFilter() {
            return notifyFilter;
        }

        public void setNotifyChangeFileName(boolean notify) {
            set(WinNT.FILE_NOTIFY_CHANGE_FILE_NAME, notify);
        }

        public void setNotifyChangeDirName(boolean notify) {
            set(WinNT.FILE_NOTIFY_CHANGE_DIR_NAME, notify);
        }

        public void setNotifyChangeAttributes(boolean notify) {
            set(WinNT.FILE_NOTIFY_CHANGE_ATTRIBUTES, notify);
        }

        public void setNotifyChangeSize(boolean notify) {
            set(WinNT.FILE_NOTIFY_CHANGE_SIZE, notify);
        }

        public void setNotifyLastModified(boolean notify) {
            set(WinNT.FILE_NOTIFY_CHANGE_LAST_WRITE, notify);
        }

        public void setNotifyLastAccess(boolean notify) {
            set(WinNT.FILE_NOTIFY_CHANGE_LAST_ACCESS, notify);
        }

        private void set(int flag, boolean on) {
            notifyFilter = on ? notifyFilter | flag : notifyFilter & ~flag;
        }
    }
}
