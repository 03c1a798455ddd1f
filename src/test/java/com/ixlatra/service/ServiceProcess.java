package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.fail;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.ui.client.ConsoleApp;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The service started as a user starts it, a JVM of its own, in a temporary working folder holding copies of
 * conf/ and bin/, on free ports. Closing it stops every service JVM of that folder and deletes the folder.
 */
public class ServiceProcess implements AutoCloseable {

    public final Path dir;
    /** The UI socket's port; the HTTPS REST server listens on the next one up. */
    public final int uiPort;
    /** The running service's process id and GUID, as its log tells them. */
    public long pid;
    public String guid;

    private final Process started;
    private int logRead;

    public ServiceProcess() throws Exception {
        dir = Files.createTempDirectory("service");
        FileUtils.copyDirectory(new File("conf"), dir.resolve("conf").toFile());
        FileUtils.copyDirectory(new File("bin"), dir.resolve("bin").toFile());
        try (ServerSocket free = new ServerSocket(0)) {
            uiPort = free.getLocalPort() + 1;
        }
        // The user's settings: peer port, and the UI socket on the next port up.
        Files.writeString(dir.resolve("conf/my.service.xml"), "<config id=\"service\" version=\"8\"><location>0.0.0.0:"
                + (uiPort - 1) + "</location><serviceUIConfig><servicePort>" + uiPort + "</servicePort></serviceUIConfig></config>");
        // A home and a non-root user of its own keep the service's per-user files in the folder, after a restart too.
        final String home = "-Duser.home=" + dir;
        final Path runConf = dir.resolve("bin/run.conf");
        Files.writeString(runConf, Files.readString(runConf).replace("SRV_JAVA_OPTS=\"", "SRV_JAVA_OPTS=\"" + home + " -Duser.name=cptest "));
        started = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/com.sun.crypto.provider=ALL-UNNAMED", home, "-Duser.name=cptest",
                "-cp", System.getProperty("java.class.path"), CPService.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        awaitReady();
    }

    /** Waits for the next READY line in the service log, and takes the pid and GUID logged before it. */
    public void awaitReady() throws Exception {
        final File log = dir.resolve("log/service.log.0").toFile();
        final Matcher ready = Pattern.compile("GUID is (\\d+)[\\s\\S]*?pid: (\\d+)[\\s\\S]*?READY!").matcher("");
        for (long end = System.currentTimeMillis() + 120000; !(log.exists()
                && ready.reset(FileUtils.readFileToString(log, "UTF-8")).find(logRead));) {
            if (System.currentTimeMillis() > end || pid == 0 && !started.isAlive()) {
                fail("service did not start: " + (log.exists() ? FileUtils.readFileToString(log, "UTF-8") : ""));
            }
            Thread.sleep(200);
        }
        logRead = ready.end();
        guid = ready.group(1);
        pid = Long.parseLong(ready.group(2));
    }

    /** Sends one command line over the UI socket as the console client does; the service's result, or null. */
    public CommandResult command(String line) throws Exception {
        Console.REPLIES.clear();
        final Console console = new Console(line, new Location("localhost", uiPort));
        final CommandResponseMessage reply = Console.REPLIES.poll(30, TimeUnit.SECONDS);
        console.stop();
        return reply == null ? null : reply.getResults().get(0);
    }

    @Override
    public void close() throws Exception {
        final String home = "-Duser.home=" + dir + " ";
        for (ProcessHandle service : ProcessHandle.allProcesses().filter(p -> p.info().commandLine()
                .map(c -> c.contains(home)).orElse(false)).toArray(ProcessHandle[]::new)) {
            service.destroy();
            if (service.onExit().completeOnTimeout(null, 30, TimeUnit.SECONDS).join() == null) {
                service.destroyForcibly();
            }
        }
        FileUtils.deleteQuietly(dir.toFile());
    }

    /** The console client as its main runs it, but kept in this JVM and holding the service's command replies. */
    public static class Console extends ConsoleApp {
        static final BlockingQueue<CommandResponseMessage> REPLIES = new LinkedBlockingQueue<CommandResponseMessage>();

        Console(String line, Location location) throws Exception {
            super(line, location);
        }

        @Override
        public void stopApp() {
            // the console program ends its JVM here
        }

        @Override
        public void receiveMessage(IMessage message) {
            if (message instanceof CommandResponseMessage) {
                REPLIES.add((CommandResponseMessage) message);
            }
        }
    }
}
