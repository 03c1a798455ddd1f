/*
 * Keeps a to-do list of LegacyIndexingTodoListKey entries in a B+ tree index file and a running
 * count in a companion IndexingStatsFile. The count is updated on each add and remove. Both files
 * open lazily on the first data call. Iteration goes through a wrapper that locks on the given
 * FileManifest and also updates the count when an entry is removed through it.
 */
package com.renrilin.backup.manifest;

import com.renrilin.archive.IndexingStats;
import com.renrilin.archive.IndexingStatsFile;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.io.IOIterator;
import com.renrilin.utils.ByteArray;

import java.io.IOException;

/**
 * Indexing todo list stored in a B+ tree index file, with its stats kept in a companion file.
 */
class LegacyIndexingTodoListFile {

    private static final String STATS_EXT = "s";
    private final BplusTreeIndexFile indexFile;
    private final IndexingStatsFile statsFile;

    LegacyIndexingTodoListFile(String path) {
        // Keys are fixed at LegacyIndexingTodoListKey.SIZE, 24 bytes: an 8-byte timestamp followed
        // by the file id bytes. Neither file is opened here.
        this.indexFile = new BplusTreeIndexFile(path, LegacyIndexingTodoListKey.SIZE);
        this.statsFile = new IndexingStatsFile(path + STATS_EXT);
    }

    void close() {
        this.indexFile.close();
        this.statsFile.close();
    }

    void clear() {
        delete();
    }

    boolean delete() {
        // The && stops early, so the stats file is deleted only when deleting the index file
        // returned true.
        return (this.indexFile.delete() && this.statsFile.delete());
    }

    long length() {
        return (this.indexFile.length() + this.statsFile.length());
    }

    void addEntry(LegacyIndexingTodoListKey entry) throws IOException {
        openIfNeeded();
        // The key alone carries the entry, so the stored value here is always 0L. The counter is
        // incremented on every call, even if the key was already present.
        this.indexFile.set(entry.serialize(), 0L);
        this.statsFile.incrementNumVersionsToIndex();
    }

    void removeEntry(LegacyIndexingTodoListKey entry) throws IOException {
        openIfNeeded();
        this.indexFile.removeKey(entry.serialize());
        this.statsFile.afterVersionIndexed();
    }

    IndexingStats getIndexingStats() throws IOException {
        openIfNeeded();
        return this.statsFile.getStats();
    }

    void setIndexingStats(IndexingStats stats) throws IOException {
        openIfNeeded();
        this.statsFile.setStats(stats);
    }

    IOIterator<LegacyIndexingTodoListKey> getIterator(FileManifest manifest) throws IOException {
        openIfNeeded();
        return new LegacyIndexingTodoListIterator(this.indexFile.keyIterator(), manifest, this.statsFile);
    }

    private boolean isOpen() {
        return this.indexFile.isOpen();
    }

    /**
     * Open state is read from the index file only, so that file is opened last. If its open fails,
     * isOpen stays false and the next call tries both opens again.
     */
    private void openIfNeeded() throws IOException {
        if (!isOpen()) {
            this.statsFile.open();
            this.indexFile.open();
        }
    }

    private static class LegacyIndexingTodoListIterator implements IOIterator<LegacyIndexingTodoListKey> {

        private final IOIterator<ByteArray> byteArrayIterator;
        private final FileManifest manifest;
        private IndexingStatsFile statsFile;

        LegacyIndexingTodoListIterator(IOIterator<ByteArray> keyIterator, FileManifest manifest,
                IndexingStatsFile statsFile) {
            this.byteArrayIterator = keyIterator;
            this.manifest = manifest;
            this.statsFile = statsFile;
        }

        @Override
        public boolean hasNext() throws IOException {
            // Locking on the manifest keeps each step from running alongside other code that holds
            // the same FileManifest lock.
            synchronized (this.manifest) {
                return this.byteArrayIterator.hasNext();
            }
        }

        @Override
        public LegacyIndexingTodoListKey next() throws IOException {
            synchronized (this.manifest) {
                final ByteArray keyBytes = this.byteArrayIterator.next();
                return LegacyIndexingTodoListKey.deserialize(keyBytes);
            }
        }

        @Override
        public void remove() throws IOException {
            synchronized (this.manifest) {
                this.byteArrayIterator.remove();
                // Mirrors removeEntry, so the stats count also drops for removals made through the
                // iterator.
                this.statsFile.afterVersionIndexed();
            }
        }

    }

    @Override
    public String toString() {
        return "LegacyIndexingTodoListFile [indexFile=" + this.indexFile + ", isOpen=" + isOpen() + "]";
    }

}
