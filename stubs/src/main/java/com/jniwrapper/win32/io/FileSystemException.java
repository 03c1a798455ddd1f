/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.io;

/**
 * Watching a folder failed.
 */
public class FileSystemException extends Exception {
    private static final long serialVersionUID = 1L;

    public FileSystemException(String message) {
        super(message);
    }
}
