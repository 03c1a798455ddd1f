package com.renrilin.os.win.process;

import com.jniwrapper.win32.process.Process;

/**
 * Windows process calls.
 */
public class ProcessUtil {

    /**
     * @return the id of this process, on any system
     */
    public static long getProcessID() {
        return ProcessHandle.current().pid();
    }

    /**
     * Starts the command line in the given working folder; the caller closes the returned process.
     */
    public static Process execute(String commandLine, boolean inheritHandles, String currentDirectory) {
        return new Process(commandLine, inheritHandles, currentDirectory);
    }
}
