package com.ixlatra.common.util;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.io.File;

/**
 * Provides cross-platform utilities for manipulating the system.
 * Acts as a central repository for platform-specific logic.
 */
public class SystemUtil {
    private static final Logger log = LoggerFactory.getLogger(SystemUtil.class, "EXEC:: ");

    public static boolean executeCommand(String command, File workingDir, boolean asynchronous) {
        return executeCommand(command, workingDir, asynchronous, true);
    }

    public static boolean executeCommand(String command, File workingDir, boolean asynchronous,
            boolean clearEnvironment) {
        try {
            log.info("executeCommand(). cmd={}, dir={}", command, workingDir);
            // On Windows, asynchronous and clearEnvironment are ignored and the command always
            // runs detached through start /b.
            if (SystemProperties.isOs(Os.Windows)) {
                // Run the command through cmd's start command.
                String path = workingDir == null ? "." : workingDir.getAbsolutePath();
                com.jniwrapper.win32.process.Process p = ProcessUtil.execute("cmd /c start /b " + command, false, path);
                long processId = com.jniwrapper.win32.process.Process.getProcessID(p);
                log.info("Process started. processId={}, cmd={}, dir={}", processId, "cmd /c start /b " + command, path);
                try {
                    // The short pause lets start launch the command before the process handle is
                    // closed; the result is reported as true without checking the command's
                    // outcome.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // do nothing
                }
                p.close();
                return true; // return early from the method; windows won't reach anything below this line
            }
            // Not windows!

            // If this is a relative command then
            if (!command.startsWith("/") && workingDir != null) {
                // Then add the absolute path to the command.
                command = workingDir.getAbsolutePath() + "/" + command;
            }
            log.debug(command);
            if (asynchronous) {
                new SystemCommandRunner(command, clearEnvironment).directory(workingDir).async(true).start();
            } else {
                final StringBuffer stdOut = new StringBuffer();
                final StringBuffer stdErr = new StringBuffer();
                // The synchronous branch waits for the command so both captured streams can be
                // logged once it finishes.
                new SystemCommandRunner(command, clearEnvironment).directory(workingDir).stdOut(stdOut).stdErr(stdErr)
                        .start();
                String result = stdOut.toString();
                if (LangUtils.hasValue(result)) {
                    log.info(command + "  (stdout)\n" + result);
                }
                result = stdErr.toString();
                if (LangUtils.hasValue(result)) {
                    log.warn(command + "  (stderr)\n" + result);
                }
            }

            return true; // return early from the method
        } catch (final Throwable e) {
            // This comparison matches only when the whole command is exactly "unzip"; a failed
            // unzip has a Java fallback, so it is logged at info rather than warn.
            if (!command.equalsIgnoreCase("unzip")) {
                log.warn("Exception running command=" + command + ", " + e, e);
            } else {
                // This can be normal so reduce the log level
                log.info("Unable to execute system 'unzip'; attempting fallback to Java 'unzip' implementation");
            }
            return false;
        }

    }

    /**
     * Returns the default command used to open a file/folder for the OS
     */
    public static String getOpenCommand(Os os) {
        if (SystemProperties.isOs(Os.Windows)) {
            return "start";
        }
        if (SystemProperties.isOs(Os.Macintosh)) {
            return "open";
        }
        return "gnome-open";
    }
}
