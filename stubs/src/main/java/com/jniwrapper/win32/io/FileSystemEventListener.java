/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.io;

public interface FileSystemEventListener {

    void handle(FileSystemEvent event);
}
