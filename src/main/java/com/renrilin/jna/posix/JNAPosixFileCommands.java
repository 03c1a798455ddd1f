/*
 * Wraps native link creation and lstat-based symlink detection as static helpers that report
 * success as a boolean. Every method goes through one Platform shared by the whole class.
 */
package com.renrilin.jna.posix;

import com.renrilin.jna.Platform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.Stat;

import java.io.File;

/**
 * An interface to JNA POSIX native calls
 */
public class JNAPosixFileCommands {
    
    /**
     * Obtained once, when the class is initialised, and reused by every call.
     */
    private static Platform platform = PlatformFactory.getPlatform();

    public static boolean symlink(String actualFilePath, String softLinkPath) throws PlatformException {
        int rv = platform.symlink(actualFilePath, softLinkPath);
        // Only 0 counts as success. Any other return value is printed to standard error and turned
        // into false rather than an exception.
        if (rv != 0) {
            System.err.println("Unexpected rv: " + rv);
            return false;
        }
        return true;
    }

    public static boolean link(String actualFilePath, String linkPath) throws PlatformException {
        int rv = platform.link(actualFilePath, linkPath);
        if (rv != 0) {
            System.err.println("Unexpected rv: " + rv);
            return false;
        }
        return true;
    }

    public static boolean symlinkExists(File linkFile) {
        return false;
    }

    public static boolean unlink(String softLinkPath) {

        return false;
    }

    public static boolean isSymlink(File arg) throws PlatformException {
        // lstat examines the link itself rather than following it to its target.
        Stat s = platform.lstat(arg.getAbsolutePath());
        return s.isSymlink();
    }
}
