package com.renrilin.backup.util;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file manifest dump tool: the CSV export of a computer's manifest folder, and one entry by its file id.
 */
class DumpFileManifestTest {

    @TempDir
    Path dir;

    @Test
    void dumpsEveryEntryToCsvAndOneEntryByItsFileId() throws Exception {
        ICipherPair cipher = new DataKey().getBackupCiphers().getCipherPair(BackupCiphers.getCipherCodeEnterprise());
        FileManifest fmf = new FileManifest(dir.resolve("cpfmf").toString(), dir.resolve("cphdf").toString()).open();
        List<FileId> ids = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String path : new String[] { "/data/a.txt", "/data/b.txt", "/data/c.txt" }) {
            FileId fileId = FileId.getFileId(path);
            ids.add(fileId);
            Version version = new Version(now, now - 1000, path.length(), new ByteArray(path).getChecksum(), FileStat.Type.FILE);
            BackupFile file = new BackupFile(fileId, FileId.getParentFileId(path), FileStat.Type.FILE, path);
            fmf.saveSecureBackupFileVersionData(new SecureFileVersion(new FileVersion(file, version), cipher),
                new VersionData(version, (short) 4, -1L, null, new long[0]), false);
        }
        fmf.close();

        DumpFileManifest.main(new String[] { dir.toString(), "WARN" });
        List<Path> csvs = new ArrayList<>();
        try (DirectoryStream<Path> found = Files.newDirectoryStream(dir, "cpfmf.*.csv")) {
            found.forEach(csvs::add);
        }
        assertEquals(1, csvs.size());
        List<String> rows = Files.readAllLines(csvs.get(0));
        assertEquals(4, rows.size(), "a header and one row per entry");
        assertTrue(rows.get(0).startsWith("fileId,parentFileId,"));
        for (int i = 0; i < ids.size(); i++) {
            assertTrue(rows.get(i + 1).startsWith(ids.get(i).asHex() + "," + FileId.getParentFileId("/data/x").asHex() + ","),
                rows.get(i + 1));
        }

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            DumpFileManifest.main(new String[] { dir.toString(), "WARN", ids.get(1).asHex() });
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\n");
        assertEquals(rows.get(2), lines[0], "the entry's record, as in the export");
        assertTrue(lines[1].startsWith(ids.get(1).asHex() + " "), "then its history: " + lines[1]);
    }
}
