package com.ixlatra.service.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.service.AuthorizedServiceSupport;
import com.ixlatra.service.CPService;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreType;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathSet;

import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A folder of three files backed up to a local-folder destination by an authorized service in this JVM. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalFolderBackupTest {

    private static Path dir;
    private static Path source;
    private static CPService service;
    private static Computer archive;

    @BeforeAll
    static void backUp() throws Exception {
        dir = Files.createTempDirectory("localFolderBackup");
        source = Files.createDirectories(dir.resolve("source"));
        for (int i = 0; i < 3; i++) {
            // file1 holds nearly all the stored bytes: a byte changed mid-archive is one of its blocks
            final byte[] bytes = new byte[i == 1 ? 1 << 20 : 100];
            new Random(i).nextBytes(bytes);
            Files.write(source.resolve("file" + i), bytes);
        }
        final int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        service = AuthorizedServiceSupport.start(dir.resolve("home"), port, port + 1);
        archive = AuthorizedServiceSupport.localFolder(service, Files.createDirectories(dir.resolve("archive")));
        AuthorizedServiceSupport.backupSet(service, source, archive);
        AuthorizedServiceSupport.authorize(service, archive);
        await("history.log", "Completed backup of ", 1);
    }

    @AfterAll
    static void stop() {
        CPService.cleaning(); // the stop at exit then saves no model into the deleted folder
        service.cleanup();
        FileUtils.deleteQuietly(dir.toFile());
    }

    @Test
    @Order(1)
    void backupIsWrittenToTheFolderAndRestoresByteIdentical() throws Exception {
        final String history = read("history.log");
        assertTrue(history.contains("Scanning for files completed") && history.contains(" to archive "), history);
        assertTrue(Files.size(blockData()) > 1 << 20);

        final RestoreJob job = new RestoreJob(AuthorizedServiceSupport.USER_ID,
                new BackupId(service.getMyGuid(), archive.getGuid()));
        job.setRestoreType(RestoreType.CLIENT);
        job.setAcceptingGuid(service.getMyGuid());
        job.setRestorePath(Files.createDirectories(dir.resolve("restored")).toString());
        job.setDataKey(service.getModel().getDataKey());
        final PathSet paths = new PathSet();
        paths.addPath(source.resolve("file1").toFile());
        job.addRestoreGroup(paths, System.currentTimeMillis());
        job.setNumFilesToRestore(1);
        job.setNumBytesToRestore(1 << 20);
        service.getUI().createRestoreJob(job);
        await("history.log", "Completed restore from archive: 1 file restored", 1);
        assertArrayEquals(Files.readAllBytes(source.resolve("file1")), Files.readAllBytes(dir.resolve("restored/file1")));
    }

    @Test
    @Order(2)
    void maintenanceKeepsASoundArchiveAndReportsAChangedFile() throws Exception {
        final String done = "Maintenance of the backup archive for archive completed";
        final int runs = StringUtils.countMatches(read("history.log"), done);
        maintain();
        await("history.log", done, runs + 1);
        final Pattern removal = Pattern.compile("CORRUPTION DETECTED|BLOCK INVALID|Truncating a|truncated!|removed!");
        assertFalse(removal.matcher(read("service.log.0")).find(), "maintenance removed data of a sound archive");

        try (RandomAccessFile data = new RandomAccessFile(blockData().toFile(), "rw")) {
            data.seek(data.length() / 2);
            final int b = data.read();
            data.seek(data.length() / 2);
            data.write(b ^ 0xff);
        }
        maintain();
        assertTrue(await("history.log", "Damaged backup data found", 1).contains(": 1 files and 1 blocks removed"));
        final String log = await("service.log.0", "CORRUPTION DETECTED! numBadFiles=1", 1);
        assertTrue(log.contains("File truncated!") && log.contains(fileId("file1")), "file1 not reported");
        assertFalse(log.contains(fileId("file0")) || log.contains(fileId("file2")), "a sound file reported");
    }

    /** Asks for maintenance of the archive as the console does, once no backup, restore or sync uses it. */
    private static void maintain() throws Exception {
        final BackupServer server = service.getBackupController().getBackupServer(service.getMyGuid(), archive.getGuid());
        for (long end = System.currentTimeMillis() + 60000; server.isInUse(); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "archive in use");
        }
        service.runCommand("backup.maint true " + service.getMyGuid() + " " + archive.getGuid());
    }

    private static String fileId(String name) {
        return "fileId=" + FileId.getFileId(source.resolve(name).toFile());
    }

    private static Path blockData() {
        return dir.resolve("archive/" + service.getMyGuid() + "/cpbf0000000000000000000/cpbdf");
    }

    private static String read(String log) throws Exception {
        final Path file = dir.resolve("home/log/" + log);
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /** Waits for the service's log to hold the text the number of times, and returns the log. */
    private static String await(String log, String text, int times) throws Exception {
        for (long end = System.currentTimeMillis() + 120000;; Thread.sleep(200)) {
            final String content = read(log);
            if (StringUtils.countMatches(content, text) >= times) {
                return content;
            }
            assertTrue(System.currentTimeMillis() < end, "no " + times + " times '" + text + "' in " + log);
        }
    }
}
