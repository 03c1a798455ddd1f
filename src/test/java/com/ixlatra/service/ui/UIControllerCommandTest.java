package com.ixlatra.service.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.CPService;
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

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

public class UIControllerCommandTest {

    @Test
    void consoleCommandRunsInTheService() throws Exception {
        final Path dir = Files.createTempDirectory("service");
        final int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final Process service = startService(dir, port);
        try {
            final Console console = new Console(new Location("localhost", port + 1));
            final IMessage reply = Console.REPLIES.poll(30, TimeUnit.SECONDS);
            console.stop();
            assertNotNull(reply, "no reply");
            final CommandResult result = ((CommandResponseMessage) reply).getResults().get(0);
            assertTrue(result.isSuccess(), result.toString());
            assertEquals(CPVersion.asString(), result.getResult());
        } finally {
            service.destroy();
            if (!service.waitFor(30, TimeUnit.SECONDS)) {
                service.destroyForcibly();
            }
            FileUtils.deleteQuietly(dir.toFile());
        }
    }

    /**
     * Starts the service in the folder, given a copy of conf/, with its peer port and the UI socket on the next
     * port up, and returns once it listens.
     */
    public static Process startService(Path dir, int port) throws Exception {
        FileUtils.copyDirectory(new File("conf"), dir.resolve("conf").toFile());
        // The user's settings: peer port, and the UI socket on the next port up.
        Files.writeString(dir.resolve("conf/my.service.xml"), "<config id=\"service\" version=\"8\"><location>0.0.0.0:"
                + port + "</location><serviceUIConfig><servicePort>" + (port + 1) + "</servicePort></serviceUIConfig></config>");
        // A home and a non-root user of its own keep the service's per-user files in the folder.
        final Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/com.sun.crypto.provider=ALL-UNNAMED", "-Duser.home=" + dir,
                "-Duser.name=cptest", "-cp", System.getProperty("java.class.path"), CPService.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        final File log = dir.resolve("log/service.log.0").toFile();
        for (long end = System.currentTimeMillis() + 120000; !(log.exists()
                && FileUtils.readFileToString(log, "UTF-8").contains("READY!"));) {
            if (!service.isAlive() || System.currentTimeMillis() > end) {
                service.destroyForcibly();
                fail("service did not start: " + (log.exists() ? FileUtils.readFileToString(log, "UTF-8") : ""));
            }
            Thread.sleep(200);
        }
        return service;
    }

    /** The console client as its main runs it, but kept in this JVM and holding the service's replies. */
    public static class Console extends ConsoleApp {
        static final BlockingQueue<IMessage> REPLIES = new LinkedBlockingQueue<IMessage>();

        Console(Location location) throws Exception {
            super("version", location);
        }

        @Override
        public void stopApp() {
            // the console program ends its JVM here
        }

        @Override
        public void receiveMessage(IMessage message) {
            REPLIES.add(message);
        }
    }
}
