package com.renrilin.backup.manifest;

import com.renrilin.archive.IndexingStats;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.utils.SizedMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

public interface IFileManifest {

    /**
     * Returns an IFileManifest and declares FileLockException next to FileNotFoundException, so a
     * caller handles a missing file and a held lock as separate failures.
     */
    IFileManifest open() throws FileNotFoundException, FileLockException, IOException;

    void close();

    void checkOpen() throws IOException;

    void truncate(long size) throws IOException;

    void clear() throws IOException;

    boolean delete();

    long length();

    void clearIndexes() throws IOException;

    void saveRemovedEntry(SecureBackupFile removed) throws IOException;

    boolean removeSecureBackupFile(FileId fileId) throws IOException;

    boolean contains(FileId fileId) throws IOException;

    SecureFileVersion getSecureBackupFileVersion(FileId id) throws IOException;

    List<SecureFileVersion> getChildren(FileId fileId) throws IOException;

    String getSecureComparePath(SecureBackupFile secureBackupFile, SizedMap<FileId, String> pathsById,
            List<FileId> fileIds) throws FileManifest.MissingParentException, FileManifest.InvalidFileIdException,
            IOException;

    FileManifest.FileManifestEntry getEntry(FileId fileId) throws IOException;

    /**
     * Both getFileHistory overloads and getVersionHistory declare a checked
     * FileManifestEntryRemovedException that callers must handle alongside IOException.
     */
    FileHistory getFileHistory(FileId fileId) throws FileManifest.FileManifestEntryRemovedException, IOException;

    FileHistory getFileHistory(FileManifest.FileHistoryPointer pointer)
            throws FileManifest.FileManifestEntryRemovedException, IOException;

    VersionHistory getVersionHistory(FileId fileId) throws FileManifest.FileManifestEntryRemovedException, IOException;

    IOIterator<FileId> fileIdIterator() throws IOException;

    IOIterator<FileManifest.FileManifestEntry> fileManifestEntryIterator() throws IOException;

    /**
     * The boolean overload lets the caller choose whether removed entries are visited.
     */
    IOIterator<FileManifest.FileManifestEntry> fileManifestEntryIterator(boolean includeRemoved) throws IOException;

    /**
     * getNumEntries and getNumSavedFiles declare no IOException, while calcNumSavedFiles and
     * calcNumEntries do, so only the calc variants can report an I/O failure.
     */
    int getNumEntries();

    int getNumSavedFiles();

    int calcNumSavedFiles() throws IOException;

    int calcNumEntries() throws IOException;

    /**
     * Takes a rule and a ProgressControl, and may end with ControlException as well as
     * IOException.
     */
    void compact(FileManifest.CompactFileManifestRule rule, ProgressControl progress) throws ControlException, IOException;

    void dumpFMF(long limit, boolean verbose, BackupCiphers ciphers) throws IOException;

    void dumpFMF(Logger log, OutputStream bytesOut, OutputStream lineOut, BackupCiphers ciphers) throws IOException;

    boolean repair(Control control) throws IOException;

    boolean repair(Control control, BackupCiphers ciphers) throws IOException;

    long generateReportEntries(ArchiveMetadataEntryHandler callback, BackupCiphers ciphers) throws IOException;

    long getDataSize();

    List<FileId> getChildrenFileIds(FileId fileId) throws IOException;

    List<FileId> getChildrenFileIds(FileId fileId, FileVersionSetBatch fileVersionSetBatch) throws IOException;

    Collection<SecureFileVersion> getFileVersionsBySourcePath(String filePath, boolean checkParentDir,
            BackupCiphers ciphers, FileVersionSetBatch batch) throws IOException, CryptoException;

    void initStats(boolean force) throws IOException;

    void saveSecureBackupFileVersionAndFileHistory(SecureFileVersion version, FileHistory history) throws IOException;

    boolean saveSecureBackupFileVersionData(SecureFileVersion version, VersionData data, boolean update)
            throws IOException;

    void write(ByteBuffer buffer, long position) throws IOException;

    IOIterator<LegacyIndexingTodoListKey> getIndexingTodoListIterator() throws IOException;

    void addIndexingTodoListEntry(LegacyIndexingTodoListKey key) throws IOException;

    void removeIndexingTodoListEntry(LegacyIndexingTodoListKey key) throws IOException;

    IndexingStats getIndexingStats() throws IOException;

    void setIndexingStats(IndexingStats stats) throws IOException;

}
