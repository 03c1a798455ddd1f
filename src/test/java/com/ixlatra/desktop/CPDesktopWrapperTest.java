package com.ixlatra.desktop;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class CPDesktopWrapperTest {

    private static final String SHOWN = "connect-failed message shown";

    @Test
    void splashShowsConnectFailedWithNoService() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        final Path dir = Files.createTempDirectory("desktop");
        FileUtils.copyDirectory(new File("conf"), dir.resolve("conf").toFile());
        final int closedPort;
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        // The service's address where the service writes it for a user whose home is the folder.
        FileUtils.writeStringToFile(dir.resolve("." + CPService.getAppBaseName().toLowerCase() + "/.ui_info").toFile(), closedPort + ",token,127.0.0.1", "UTF-8");
        final File out = dir.resolve("out.txt").toFile();
        final Process desktop = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/com.sun.crypto.provider=ALL-UNNAMED", "-Duser.home=" + dir,
                "-Duser.name=cptest", "-cp", System.getProperty("java.class.path"), CPDesktopWrapperTest.class.getName(),
                "connectRetryAttempts=1").directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
        try {
            desktop.waitFor(60, TimeUnit.SECONDS);
            assertTrue(FileUtils.readFileToString(out, "UTF-8").contains(SHOWN), FileUtils.readFileToString(out, "UTF-8"));
        } finally {
            desktop.destroyForcibly().waitFor();
            FileUtils.deleteQuietly(dir.toFile());
        }
    }

    @Test
    void configGivenAsPlainFileNameLoads() {
        final Properties args = new Properties();
        args.setProperty("config", "ui.properties");
        assertDoesNotThrow(() -> new DesktopProperties(args));
    }

    /**
     * Runs CPDesktopWrapper in this JVM, prints when its splash window shows the connect-failed
     * message, and then closes the desktop.
     */
    public static void main(String[] args) throws Throwable {
        final Thread ui = Thread.currentThread();
        final Thread watch = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(200);
                    final Display display = Display.findDisplay(ui);
                    if (display != null) {
                        display.syncExec(() -> {
                            for (Shell shell : display.getShells()) {
                                if (showsConnectFailed(shell)) {
                                    System.out.println(SHOWN);
                                    CPDesktop.close();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // the display is being disposed
                }
            }
        });
        watch.setDaemon(true);
        watch.start();
        CPDesktopWrapper.main(args);
    }

    private static boolean showsConnectFailed(Composite parent) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Loader) {
                final Loader message = (Loader) child;
                for (Control text : message.getChildren()) {
                    if (text instanceof Link && text.isVisible()
                            && ((Link) text).getText().equals(message.getString("connectFailed"))) {
                        return true;
                    }
                }
            } else if (child instanceof Composite && showsConnectFailed((Composite) child)) {
                return true;
            }
        }
        return false;
    }
}
