package com.renrilin.backup.manifest;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.ByteArray;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * A file's version history, as version removal rebuilds it.
 */
class FileHistoryTest {

    @Test
    void removalStoppedPartwayKeepsEveryVersion() throws Exception {
        FileHistory history = new FileHistory(FileId.getFileId("/data/a.txt"));
        for (long t = 1; t <= 3; t++) {
            Version version = new Version(t, t, 10, new ByteArray("a").getChecksum(), FileStat.Type.FILE);
            history.addVersionData(new VersionData(version, (short) 4, -1L, null, new long[] { t }));
        }
        int[] checks = { 0 };
        history.setControl(() -> {
            if (++checks[0] > 1) {
                throw new ControlException("stopped");
            }
        });
        assertThrows(IOException.class, () -> history.removeVersionData(1));
        assertEquals(3, history.getNumVersions());
    }
}
