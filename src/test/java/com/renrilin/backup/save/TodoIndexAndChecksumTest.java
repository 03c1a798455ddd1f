/*
 * Covers three pieces of the backup's storage, kept in a temp folder. The B+ tree index tests set
 * keyed positions, reopen the index, and remove keys through its iterator. The FileTodoSet tests
 * add, replace and remove file entries, reopen the set, walk the entries by modification time, and
 * rebuild the set after two of its files are deleted. The last test checks that the file checksum
 * is the plain MD5 by default and becomes key-dependent under hash strategy 2.
 */
package com.renrilin.backup.save;

import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.backup.util.HashStrategyAwareFileUtil;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The B+ tree index, the backup queue's file to-do set on it, and the file checksum of the backup.
 */
class TodoIndexAndChecksumTest {

    /**
     * JUnit gives each test its own empty folder, so index and to-do files never carry over
     * between tests.
     */
    @TempDir
    Path dir;

    /**
     * Keys differ only in their second byte, so key(1) through key(5) sort in the order of i.
     */
    private static ByteArray key(int i) {
        return new ByteArray(new byte[] { 0, (byte) i, 1, 2 });
    }

    private BplusTreeIndexFile openIndex() throws Exception {
        BplusTreeIndexFile index = new BplusTreeIndexFile(dir.resolve("index").toString(), 4);
        index.open();
        return index;
    }

    @Test
    void indexKeepsKeysOnDisk() throws Exception {
        BplusTreeIndexFile index = openIndex();
        // Keys go in from 5 down to 1, and each position is 100 times its key, so key(3) reads 300
        // after reopening.
        for (int i = 5; i > 0; i--) {
            index.set(key(i), 100L * i);
        }
        index.close();

        index = openIndex();
        assertEquals(300L, index.getPosition(key(3)));
        assertEquals(-1L, index.getPosition(key(9)), "a missing key has no position");
        IOIterator<ByteArray> keys = index.keyIterator();
        for (int i = 1; i <= 5; i++) {
            assertTrue(keys.hasNext());
            assertEquals(key(i), keys.next());
            // Removing through the iterator drops keys 2 and 4 while the walk goes on, leaving
            // keys 1, 3 and 5 for the next open.
            if (i % 2 == 0) {
                keys.remove();
            }
        }
        assertFalse(keys.hasNext());
        index.close();

        index = openIndex();
        assertEquals(3, index.getNumberOfKeys());
        assertFalse(index.containsKey(key(2)));
        assertEquals(500L, index.getPosition(key(5)));
        index.close();
    }

    /**
     * Builds a to-do entry for a regular file whose ids come from its path, with the given length
     * and modification time.
     */
    private static FileTodoIndex todo(String path, long length, long lastMod) {
        BackupFile file = new BackupFile(FileId.getFileId(path), FileId.getParentFileId(path), FileStat.Type.FILE, path);
        return FileTodoIndex.newIndex(file, true, length, lastMod, false);
    }

    @Test
    void todoSetKeepsItsEntriesOnDisk() throws Exception {
        String path = dir.resolve("todo").toString();
        // older has modification time 1L << 20 and newer has 5L << 30, so newer sorts first.
        FileTodoIndex older = todo("/data/older.txt", 100, 1L << 20);
        FileTodoIndex newer = todo("/data/newer.txt", 300, 5L << 30);
        FileTodoSet set = new FileTodoSet(path).open();
        assertNull(set.addFileTodoIndex(older));
        assertNull(set.addFileTodoIndex(newer));
        // A first add returns null, while adding an equal entry again returns the one already
        // held.
        assertSame(newer, set.addFileTodoIndex(newer), "an unchanged entry is not added again");
        FileTodoIndex changed = todo("/data/older.txt", 200, 1L << 20);
        // The same path with length 200 replaces the entry, and the add returns the replaced one,
        // whose length is 100.
        assertEquals(100, set.addFileTodoIndex(changed).getSourceLength(), "a changed entry replaces the old one");
        set.close();

        set = new FileTodoSet(path).open();
        assertEquals(2, set.getNumTodos());
        // 300 from newer plus 200 from the replaced older entry.
        assertEquals(500, set.getNumSourceBytes());
        assertEquals("/data/older.txt", set.getFileTodoIndex(older.getFileId()).getBackupFile().getSourcePath());
        assertEquals(200, set.getFileTodoIndex(older.getFileId()).getSourceLength());
        // null starts the walk; each later call takes the previous entry and returns the next one,
        // and gives null after the last.
        FileTodoIndex first = set.getNextFileTodo(null);
        assertEquals(newer.getFileId(), first.getFileId(), "the newest file comes first");
        assertEquals(older.getFileId(), set.getNextFileTodo(first).getFileId());
        assertNull(set.getNextFileTodo(set.getNextFileTodo(first)));

        // Removing returns true only when the key was present.
        assertTrue(set.removeFileTodoIndex(older.getFileId()));
        assertFalse(set.removeFileTodoIndex(older.getFileId()), "a missing key removes nothing");
        assertNull(set.getFileTodoIndex(FileId.getFileId("/data/unknown")));
        set.close();

        set = new FileTodoSet(path).open();
        assertFalse(set.containsFileTodoIndex(older.getFileId()));
        // After reopening, the key index holds one entry, matching the single to-do left.
        assertEquals(1, set.sizeOfKeyIndex());
        assertEquals(1, set.getNumTodos());
        set.close();
    }

    @Test
    void lostIndexesAreRebuiltFromTheDataFile() throws Exception {
        String path = dir.resolve("todo").toString();
        FileTodoIndex a = todo("/data/a", 10, 1000);
        FileTodoIndex b = todo("/data/b", 20, 2000);
        FileTodoSet set = new FileTodoSet(path).open();
        set.addFileTodoIndex(a);
        set.addFileTodoIndex(b);
        set.removeFileTodoIndex(a.getFileId());
        set.close();
        // The two files named by the path plus x and the path plus i are deleted, leaving the data
        // file.
        Files.delete(Path.of(path + "x"));
        Files.delete(Path.of(path + "i"));

        // Reopening rebuilds the set from the data file: a, removed before closing, stays gone and
        // b is kept.
        set = new FileTodoSet(path).open();
        assertNull(set.getFileTodoIndex(a.getFileId()));
        assertEquals("/data/b", set.getFileTodoIndex(b.getFileId()).getBackupFile().getSourcePath());
        assertEquals(1, set.getNumTodos());
        set.close();
    }

    @Test
    void fileChecksumIsTheMd5OfItsBytes() throws Exception {
        // 70000 seeded bytes, written to disk and hashed as one file.
        byte[] data = new byte[70000];
        new Random(4).nextBytes(data);
        File file = Files.write(dir.resolve("f"), data).toFile();
        DataKey key = new DataKey();
        BackupId id = new BackupId(41, 42);

        // With no strategy set for this backup id, the checksum is the plain MD5 of the file.
        byte[] plain = HashStrategyAwareFileUtil.generateFileChecksum(file, key.getBackupCiphers(), id).array();
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), plain);

        // Strategy 2 for this id makes the checksum differ both from the plain MD5 and from the
        // checksum made with another key.
        HashStrategyHandler.setHashStrategyVersionForBackupId(id, 2);
        try {
            byte[] keyed = HashStrategyAwareFileUtil.generateFileChecksum(file, key.getBackupCiphers(), id).array();
            assertFalse(Arrays.equals(plain, keyed), "strategy 2 hides the plain digest");
            assertFalse(Arrays.equals(keyed,
                HashStrategyAwareFileUtil.generateFileChecksum(file, new DataKey().getBackupCiphers(), id).array()));
        } finally {
            // The strategy is held in static state, so it is cleared even when an assertion fails,
            // which keeps other tests on the default.
            HashStrategyHandler.clear();
        }
    }
}
