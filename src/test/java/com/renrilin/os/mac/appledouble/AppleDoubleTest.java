package com.renrilin.os.mac.appledouble;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppleDoubleTest {

    @TempDir
    File dir;

    @Test
    void finderInfoAddedAfterResourceForkKeepsResourceBytes() throws Exception {
        File dataFile = new File(dir, "file1.src");
        File resource = new File(dir, "resource");
        Files.write(resource.toPath(), new byte[] { 1, 2, 3 });

        AppleDouble.addResouceData(dataFile, resource);
        File dotFile = AppleDouble.addEntry(dataFile, AppleDouble.EntryId.FINDER_INFO, new byte[32]);

        byte[] bytes = Files.readAllBytes(dotFile.toPath());
        // File header, two entry headers, the finder info, then the resource fork at the end.
        assertEquals(26 + 2 * 12 + 32 + 3, bytes.length);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
    }
}
