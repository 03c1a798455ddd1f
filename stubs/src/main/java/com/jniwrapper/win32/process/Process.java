/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.process;

/**
 * A Windows process started by this one.
 */
public class Process {

    /**
     * Starts the command line in the folder, which needs native code.
     */
    public Process(String commandLine, boolean inheritHandles, String currentDirectory) {
        throw new UnsatisfiedLinkError("Windows process calls are not available on this system");
    }

    public static long getProcessID(Process process) {
        throw new UnsatisfiedLinkError("Windows process calls are not available on this system");
    }

    public void close() {
        throw new UnsatisfiedLinkError("Windows process calls are not available on this system");
    }
}
