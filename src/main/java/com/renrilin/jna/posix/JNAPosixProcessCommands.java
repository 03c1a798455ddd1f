/*
 * Exposes the process's user id, group id, process id and open-files limit through static calls.
 * Each call hands back the value from one Platform fetched at class load, unchanged.
 */
package com.renrilin.jna.posix;

import com.renrilin.jna.Platform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.Rlimit;

public class JNAPosixProcessCommands {
    private static Platform platform = PlatformFactory.getPlatform();

    public static long getuid() throws PlatformException {
        return platform.getuid();
    }

    public static long getgid() throws PlatformException {
        return platform.getgid();
    }

    public static long getpid() throws PlatformException {
        return platform.getpid();
    }

    public static Rlimit getOpenFilesLimit() {
        return platform.getOpenFilesLimit();
    }
}
