package com.renrilin.jna.inotify;

/**
 * A file watcher that is told apart when a watched folder itself is deleted; other watchers get a
 * plain delete.
 */
public interface ExtendedFileWatcher {

    void fileSelfDeleted(String path, boolean isDirectory);
}
