/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.io;

/**
 * A change in a watched folder: 1 added, 2 removed, 3 modified, 4 and 5 renamed from and to.
 */
public class FileSystemEvent {

    private final int action;
    private final FileInfo fileInfo;

    public FileSystemEvent(int action, FileInfo fileInfo) {
        this.action = action;
        this.fileInfo = fileInfo;
    }

    public int getAction() {
        return action;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }
}
