package com.ixlatra.service.peer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.service.AuthorizedServiceSupport;
import com.ixlatra.service.CPService;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreType;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.io.path.PathSet;
import com.renrilin.messaging.Location;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Two services on this machine, each in a JVM and a folder of its own: the source backs up a folder
 * to the target over the peer port and restores a file from it.
 */
class PeerBackupTest {

    private static final long WAIT = TimeUnit.MINUTES.toMillis(3);

    @Test
    void backsUpToAnotherComputerAndRestoresFromIt() throws Exception {
        final Path dir = Files.createTempDirectory("peers");
        final Path files = Files.createDirectories(dir.resolve("files"));
        final Random random = new Random();
        for (int i = 1; i <= 3; i++) {
            final byte[] bytes = new byte[i * 50000];
            random.nextBytes(bytes);
            Files.write(files.resolve("file" + i + ".bin"), bytes);
        }
        final Path source = Files.createDirectories(dir.resolve("source"));
        final Path target = Files.createDirectories(dir.resolve("target"));
        final Process sourceProcess = start(source);
        final Process targetProcess = start(target);
        try {
            final Properties sourceComputer = read(source.resolve("computer.properties"));
            final Properties targetComputer = read(target.resolve("computer.properties"));
            final String sourceGuid = sourceComputer.getProperty("guid");
            final String targetGuid = targetComputer.getProperty("guid");

            // Each is told of the other as the authority's social network would describe it.
            sourceComputer.setProperty("role", "source");
            write(sourceComputer, target.resolve("friend.properties"));
            targetComputer.setProperty("role", "target");
            targetComputer.setProperty("backup", files.toString());
            write(targetComputer, source.resolve("friend.properties"));

            waitForLog(source, "BACKUP TARGET CONNECTED! " + sourceGuid + " to target " + targetGuid);
            waitForLog(target, "BACKUP SOURCE CONNECTED! " + targetGuid + " to source " + sourceGuid);
            waitForLog(source, "Backup COMPLETED! " + sourceGuid + ">" + targetGuid);
            waitForLog(target, "Backup COMPLETED! " + sourceGuid + ">" + targetGuid);
            // the target keeps the archive under its own manifest path
            final Path archive = target.resolve("backupArchives").resolve(sourceGuid);
            assertTrue(Files.isDirectory(archive.resolve("cpbf0000000000000000000")), archive + " missing");

            final Path restored = Files.createDirectories(dir.resolve("restored"));
            final Properties restore = new Properties();
            restore.setProperty("file", files.resolve("file2.bin").toString());
            restore.setProperty("to", restored.toString());
            write(restore, source.resolve("restore.properties"));
            waitForLog(target, "Remote Restore COMPLETED! " + sourceGuid + ">" + targetGuid);
            waitForLog(source, "Remote Restore COMPLETED! " + sourceGuid + ">" + targetGuid);
            assertArrayEquals(Files.readAllBytes(files.resolve("file2.bin")), Files.readAllBytes(restored.resolve("file2.bin")));
        } finally {
            stop(sourceProcess);
            stop(targetProcess);
            FileUtils.deleteQuietly(dir.toFile());
        }
    }

    private static Process start(Path folder) throws IOException {
        FileUtils.copyDirectory(new File("conf"), folder.resolve("conf").toFile());
        final int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-exports",
                "java.base/com.sun.crypto.provider=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                Side.class.getName(), folder.toString(), String.valueOf(port), String.valueOf(port + 1))
                .directory(folder.toFile()).redirectErrorStream(true).redirectOutput(folder.resolve("out.txt").toFile())
                .start();
    }

    private static void stop(Process process) throws InterruptedException {
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    private static void waitForLog(Path folder, String text) throws Exception {
        final File log = folder.resolve("log/service.log.0").toFile();
        for (final long end = System.currentTimeMillis() + WAIT; !(log.exists()
                && FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains(text));) {
            if (System.currentTimeMillis() > end) {
                fail(folder.getFileName() + " log does not show: " + text);
            }
            Thread.sleep(200);
        }
    }

    /** Waits for the properties file to appear, then reads it. */
    static Properties read(Path file) throws Exception {
        for (final long end = System.currentTimeMillis() + WAIT; !Files.exists(file);) {
            if (System.currentTimeMillis() > end) {
                fail(file + " did not appear");
            }
            Thread.sleep(100);
        }
        final Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            props.load(in);
        }
        return props;
    }

    /** Writes the file whole, so the reader never sees it half written. */
    static void write(Properties props, Path file) throws IOException {
        final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp)) {
            props.store(out, null);
        }
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * One side, in its own JVM and folder: starts the service and describes this computer in
     * computer.properties, waits for friend.properties (the other computer), gives the service the
     * state a sign-in would leave, and on the source restores when restore.properties appears.
     */
    public static class Side {
        public static void main(String[] args) throws Exception {
            final Path folder = Path.of(args[0]);
            final CPService app = AuthorizedServiceSupport.start(folder, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
            final Properties self = new Properties();
            self.setProperty("guid", String.valueOf(app.getMyGuid()));
            self.setProperty("port", args[1]);
            self.setProperty("key", RSAKeyUtility.getBase64Encoded(app.getIdentityInfo().getTransportKeyPair().getPublic()));
            write(self, folder.resolve("computer.properties"));

            // The other computer as the authority's social network describes it; the source's user
            // has been offered space on the target.
            final Properties friend = read(folder.resolve("friend.properties"));
            final boolean source = "target".equals(friend.getProperty("role"));
            final User sourceUser = AuthorizedServiceSupport.user(AuthorizedServiceSupport.USER_ID, "source@localhost");
            final User targetUser = AuthorizedServiceSupport.user(AuthorizedServiceSupport.USER_ID + 1, "target@localhost");
            sourceUser.setOffered(true);
            final Computer other = new Computer(Long.parseLong(friend.getProperty("guid")),
                    new Location("127.0.0.1", Integer.parseInt(friend.getProperty("port"))));
            other.setTransportPublicKey(RSAKeyUtility.getX509PublicKey(friend.getProperty("key")));
            if (source) {
                other.setUserId(targetUser.getUserId());
                other.setAvailableTarget(true);
                other.setTarget(true);
                AuthorizedServiceSupport.backupSet(app, Path.of(friend.getProperty("backup")), other);
                AuthorizedServiceSupport.authorize(app, sourceUser, targetUser, other);
                restore(app, read(folder.resolve("restore.properties")), other.getGuid());
            } else {
                other.setUserId(sourceUser.getUserId());
                other.setSource(true);
                AuthorizedServiceSupport.authorize(app, targetUser, sourceUser, other);
            }
            synchronized (CPService.MAIN_MONITOR) {
                CPService.MAIN_MONITOR.wait();
            }
        }

        /** Restores the file into the folder given, as the desktop's restore panel asks for it. */
        private static void restore(CPService app, Properties restore, long targetGuid) {
            final RestoreJob job = new RestoreJob(AuthorizedServiceSupport.USER_ID, new BackupId(app.getMyGuid(), targetGuid));
            job.setRestoreType(RestoreType.CLIENT);
            job.setAcceptingGuid(app.getMyGuid());
            job.setNodeGuid(-1);
            job.setRestorePath(restore.getProperty("to"));
            job.setDataKey(app.getModel().getDataKey());
            final PathSet paths = new PathSet();
            paths.addPath(new File(restore.getProperty("file")));
            job.addRestoreGroup(paths, System.currentTimeMillis());
            job.generateRestoreId();
            app.getUI().createRestoreJob(job);
        }
    }
}
