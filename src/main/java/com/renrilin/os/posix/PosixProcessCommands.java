package com.renrilin.os.posix;

import jtux.UProcess;

/**
 * POSIX process calls through jtux.
 */
public class PosixProcessCommands {

    public static long getuid() {
        return UProcess.getuid();
    }

    public static long getgid() {
        return UProcess.getgid();
    }

    public static long getpid() {
        return UProcess.getpid();
    }

    /**
     * The soft and hard limits on open files of this process.
     */
    public static UProcess.s_rlimit getOpenFilesLimit() {
        UProcess.s_rlimit rlimit = new UProcess.s_rlimit();
        UProcess.getrlimit(UProcess.RLIMIT_NOFILE, rlimit);
        return rlimit;
    }
}
