package com.renrilin.utils;

import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

public class SystemCommandRunner {
    private static final Logger log = LoggerFactory.getLogger(SystemCommandRunner.class);
    private Appendable stdOutString;
    private OutputStream stdOutStream;
    private Appendable stdErrString;
    private OutputStream stdErrStream;
    /** if set to true start() returns without waiting for the process to finish.
     * The process handles are then left open. */
    private boolean async = false;
    private boolean noAsyncWarn = false;

    private static int ERROR = Integer.MAX_VALUE;

    private final ProcessBuilder processBuilder;
    private Process process = null;

    /**
     * The environment of the given builder is left as is, unlike the other constructors, which
     * clear it by default.
     */
    public SystemCommandRunner(ProcessBuilder pb) {
        this.processBuilder = pb;
    }

    /**
     * Constructs a SystemCommandRunner
     * 
     * @param command - String representing the command, split on spaces
     */
    public SystemCommandRunner(String command) {
        this(command, true);
    }

    /**
     * Constructs a SystemCommandRunner
     * 
     * @param command - String representing the command, split on spaces
     * @param clearEnvironment - If true, clear environment. Calls ProcessBuilder.environment().clear()
     */
    public SystemCommandRunner(String command, boolean clearEnvironment) {
        this(convertToArray(command), clearEnvironment);
    }

    /**
     * Constructs a SystemCommandRunner
     * 
     * @param systemCommand - String array of shell command in exec form.
     *            <p>
     *            For example, to execute the calculator command '/usr/bin/xcalc' enter: new String[] {
     *            "/usr/bin/xcalc" }
     *            <p>
     *            for Windows, enter full path: new String[] { "C:\windows\System32\notepad.exe" }
     */
    public SystemCommandRunner(String[] systemCommand) {
        this(systemCommand, true);
    }

    /**
     * Constructs a SystemCommandRunner
     * 
     * @param systemCommand - String array of shell command in exec form.
     *            <p>
     *            For example, to execute the calculator command '/usr/bin/xcalc' enter: new String[] {
     *            "/usr/bin/xcalc" }
     *            <p>
     *            for Windows, enter full path: new String[] { "C:\windows\System32\notepad.exe" }
     * @param clearEnvironment - If true, clear environment. Calls ProcessBuilder.environment().clear()
     */
    public SystemCommandRunner(String[] systemCommand, boolean clearEnvironment) {
        processBuilder = new ProcessBuilder();
        // With a cleared environment the child has no PATH, so commands need a full path as the
        // examples show.
        if (clearEnvironment)
            processBuilder.environment().clear();
        processBuilder.command(systemCommand);
    }

    /**
     * Sends the stdOut output stream to the specified OutputStream
     * 
     * @param os - The OutputStream
     */
    public SystemCommandRunner stdOut(OutputStream os) {
        this.stdOutStream = os;
        return this;
    }

    /**
     * Copies the stdOut output stream to the specified buffer
     * 
     * @param buffer - The buffer (i.e. StringBuilder)
     */
    public SystemCommandRunner stdOut(Appendable buffer) {
        this.stdOutString = buffer;
        return this;
    }

    /**
     * Sends the stdErr output stream to the specified OutputStream
     * 
     * @param os - The OutputStream
     */
    public SystemCommandRunner stdErr(OutputStream os) {
        this.stdErrStream = os;
        return this;
    }

    /**
     * Copies the stdErr output stream to the specified buffer
     * 
     * @param buffer - The buffer (i.e. StringBuilder)
     */
    public SystemCommandRunner stdErr(Appendable buffer) {
        this.stdErrString = buffer;
        return this;
    }

    /**
     * Sets whether or not to redirect stdError. Calls ProcessBuilder.redirectErrorStream(...)
     */
    public SystemCommandRunner redirectErrorStream(boolean redirect) {
        // When true, stderr is merged into stdout, so the stdErr buffer or stream receives
        // nothing.
        processBuilder.redirectErrorStream(redirect);
        return this;
    }

    /**
     * Returns if stdError gets redirected. Calls ProcessBuilder.redirectErrorStream()
     * 
     * @return - true if stdErr redirected, false if not
     */
    public boolean redirectErrorStream() {
        return processBuilder.redirectErrorStream();
    }

    /**
     * Sets working directory. Calls ProcessBuilder.directory(File directory)
     */
    public SystemCommandRunner directory(File workingDir) {
        this.processBuilder.directory(workingDir);
        return this;
    }

    /**
     * Returns working directory. Calls ProcessBuilder.directory()
     */
    public File directory() {
        return processBuilder.directory();
    }

    /**
     * Returns the process environment. Calls ProcessBuilder.environment()
     * 
     * @return environment
     */
    public Map<java.lang.String, java.lang.String> environment() {
        return processBuilder.environment();
    }

    /**
     * @param asynchronous if set to true do not wait to finish process before returning when start is invoked.
     */
    public SystemCommandRunner async(boolean asynchronous) {
        this.async = asynchronous;
        return this;
    }

    /**
     * indicate to disable the warning emitted when called with async(true)
     */
    public SystemCommandRunner noAsyncWarn() {
        noAsyncWarn = true;
        return this;
    }

    /**
     * Start the process
     * 
     * @return the exit code of the process; 0 when run async, Integer.MAX_VALUE if interrupted while waiting.
     */
    public int start() throws IOException {
        if (log.isDebugEnabled()) {
            StringBuilder cmd = new StringBuilder();
            for (String s : processBuilder.command()) {
                cmd.append(s);
                cmd.append(" ");
            }
            log.debug("start: {}", cmd);
        }

        // Starting the process happens outside the try, so an IOException from a missing program
        // or bad directory propagates to the caller and the finally block never runs; process
        // stays as assigned only on success.
        process = processBuilder.start();
        int exitCode = ERROR;
        try {
            // Each stream is drained on its own thread so that neither pipe fills up and stalls
            // the child while the other is being read. Streams are drained even when no buffer or
            // stream was configured.
            Thread iThread = new Thread(new StreamReader(process.getInputStream(), stdOutString, stdOutStream));
            Thread eThread = new Thread(new StreamReader(process.getErrorStream(), stdErrString, stdErrStream));
            iThread.start();
            eThread.start();
            if (!async) {
                // Joining the readers before waitFor guarantees the buffers hold all output when
                // the exit code is returned.
                iThread.join();
                eThread.join();
                exitCode = process.waitFor();
            } else {
                // In async mode 0 only means the process was launched, not that it succeeded; the
                // reader threads keep running and the handles stay open.
                exitCode = 0;
            }
        } catch (InterruptedException e) {
            // On interrupt the result is ERROR (Integer.MAX_VALUE), and in sync mode the finally
            // block still closes the handles and destroys the process.
            return exitCode;
        } finally {
            if (!async) {
                // Closing the streams here also ends any reader still blocked on them.
                destroy();
            } else {
                if (!noAsyncWarn)
                    log.warn("SystemCommandRunner run as async so handles have leaked. This is ok if shutdown pending.");
            }
        }
        return exitCode;
    }

    /**
     * Closes all three process streams before destroying the process. Nulling the field makes a
     * second call a no-op and lets start() be called again.
     */
    public void destroy() {
        if (process != null) {
            IOUtil.close(process.getInputStream());
            IOUtil.close(process.getErrorStream());
            IOUtil.close(process.getOutputStream());
            process.destroy();
            process = null;
        }
    }

    /**
     * Copies one process stream until end of stream to the buffer, the stream, or both when both
     * are set. An IOException ends the copy and is only printed.
     */
    static class StreamReader implements Runnable {

        private InputStream is = null;
        private Appendable sb = null;
        private OutputStream redirect = null;

        private final int bufSize = 1024;

        public StreamReader(InputStream is, Appendable sb, OutputStream redirect) {
            this.is = is;
            this.sb = sb;
            this.redirect = redirect;
        }

        @Override
        public void run() {
            try {
                byte[] buf = new byte[bufSize];
                int readByteCount;
                while ((readByteCount = is.read(buf)) != -1) {
                    if (sb != null) {
                        // Decodes with the platform default charset; each 1024-byte chunk is
                        // decoded on its own.
                        String str = new String(buf, 0, readByteCount);
                        sb.append(str);
                    }
                    if (redirect != null) { // if redirect stream is present, copy data to it
                        redirect.write(buf, 0, readByteCount);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits on single spaces, so an argument that itself contains a space cannot be given this
     * way; use the array constructors for that.
     */
    private static String[] convertToArray(String cmd) {
        return LangUtils.split(cmd, ' ');
    }

    public static SystemCommandResult runForResult(String command) {
        return runForResult(convertToArray(command));
    }

    public static SystemCommandResult runForResult(String[] command) {
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        // Only used if start() completes; the IOException path returns the default result instead.
        int exitCode = 1;
        SystemCommandResult result = new SystemCommandResult();
        try {
            SystemCommandRunner runner = new SystemCommandRunner(command).stdOut(out).stdErr(err);
            exitCode = runner.start();
        } catch (IOException e) {
            log.warn("IOException running system command: {} Message: {}", Arrays.toString(command), e.getMessage());
            return result;
        }
        result = new SystemCommandResult(exitCode, out.toString(), err.toString());
        // Standard error output is logged only when debug logging is on.
        if (log.isDebugEnabled() && err.length() > 0) {
            log.warn("System command {} had error. standard error=\n {}\nstandard out={}", Arrays.toString(command),
                    err.toString(), out.toString());
        }

        return result;
    }

    public static SystemCommandRunner buildRunner(String command) {
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        return new SystemCommandRunner(convertToArray(command)).stdOut(out).stdErr(err);
    }

    /**
     * The runner must have Appendable stdout and stderr buffers set, as buildRunner does;
     * otherwise reading them here throws NullPointerException. Unlike the String[] variant, stderr
     * output is always logged.
     */
    public static SystemCommandResult runForResult(SystemCommandRunner runner) {
        int exitCode = 1;
        SystemCommandResult result = new SystemCommandResult();
        try {
            exitCode = runner.start();
        } catch (IOException e) {
            log.warn("IOException running system command: {} Message: {}",
                    LangUtils.toString(runner.processBuilder.command()), e.getMessage());
            return result;
        }
        result = new SystemCommandResult(exitCode, runner.stdOutString.toString(), runner.stdErrString.toString());
        if (runner.stdErrString.toString().length() > 0) {
            log.warn("System command {} had error. standard error=\n {}\nstandard out={}",
                    LangUtils.toString(runner.processBuilder.command()), runner.stdErrString.toString(),
                    runner.stdOutString.toString());
        }
        return result;
    }

    /**
     * Returns the command's standard output; on an IOException the output comes from the default
     * SystemCommandResult.
     */
    public static String run(String command) {
        SystemCommandResult result = runForResult(command);
        return result != null ? result.getStdOut() : null;
    }

}
