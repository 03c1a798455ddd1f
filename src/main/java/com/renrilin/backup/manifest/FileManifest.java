package com.renrilin.backup.manifest;

import com.renrilin.archive.IndexingStats;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>A file of FileManifest records keyed by FileId, together with a history data file that holds the FileHistory
 * of each file.</p>
 */
public class FileManifest extends DataFile implements IFileManifest {
    private static final Logger log = LoggerFactory.getLogger(FileManifest.class);

    /**
     * A removed duplicate has its fileId overwritten with this value, and isRemoved(FileId)
     * matches on it.
     */
    private static final FileId REMOVED_FILE_ID = new FileId(MD5Value.NULL);

    // /////////////////////////////////////////
    // >> Entry Record Sizes
    // _________________________________________
    //
    private static final int FILE_ID_SIZE = 16; // 128-bit Binary
    private static final int PARENT_FILE_ID_SIZE = 16; // 128-bit Binary
    private static final int TYPE_SIZE = 1; // 8-bit Binary
    private static final int VERSION_SIZE = 41;
    private static final int FH_DATA_POS_SIZE = 8; // 64-bit Long
    private static final int FH_DATA_LEN_SIZE = 4; // 32-bit Integer
    private static final int PATH_LEN_SIZE = 2; // 16-bit Binary Short

    /**
     * Key is parentFileId followed by fileId
     */
    private static final int PARENT_CHILD_INDEX_KEY_LEN = PARENT_FILE_ID_SIZE + FILE_ID_SIZE;

    /**
     * First 88 bytes are fixed length: <code>
     * fileId (16) + parentFileId (16) + type (1) + version (41) + fhPosition (8) + fhLength (4) + pathBytesLen (2)
     * = 88 bytes total
     * </code>
     */
    public static final int FIXED_PORTION_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE + VERSION_SIZE +
            +FH_DATA_POS_SIZE + FH_DATA_LEN_SIZE + PATH_LEN_SIZE;

    // The rest is the encPathBytes structure, which varies in length up to 32767 bytes
    // as specified by the pathBytesLen bytes.

    // //////////////////////////////////////
    // >> Entry Record Positions
    // _________________________________________
    //
    private static final int FILE_ID_POS = 0;
    private static final int PARENT_FILE_ID_POS = FILE_ID_POS + FILE_ID_SIZE;
    private static final int TYPE_POS = PARENT_FILE_ID_POS + PARENT_FILE_ID_SIZE;

    /**
     * This is the position of the version of this file.
     */
    private static final int LATEST_VERSION_POS = TYPE_POS + TYPE_SIZE;


    public static final int FH_DATA_POS_POS = LATEST_VERSION_POS + VERSION_SIZE;

    private static final int FH_DATA_LEN_POS = FH_DATA_POS_POS + FH_DATA_POS_SIZE;

    public static final int PATH_LEN_POS = FH_DATA_LEN_POS + FH_DATA_LEN_SIZE;

    public static final int PATH_POS = PATH_LEN_POS + PATH_LEN_SIZE;

    private static final String CSV_EXT = ".csv";

    public static final String INDEX_EXT = "x";
    public static final String PARENT_CHILD_EXT = "p";
    public static final String STATS_EXT = "s";
    public static final String INDEXING_TODO_LIST_EXT = "l";
    private static final String TMP_COMPACT_EXT = ".compacttmp";
    private static final String SAVE_COMPACT_EXT = ".compactsave";

    /**
     * Used for getting the first fileId under a parent.
     */
    private static final FileId FIRST_FILE_ID = new FileId(new byte[] { -128, -128, -128, -128, -128, -128, -128, -128,
                                                                       -128, -128, -128, -128, -128, -128, -128, -128 });
    /**
     * A history position of -1 means the record is removed. Both isRemoved checks compare against
     * it.
     */
    private static final int NO_FILE_HISTORY_POS = -1;

    /**
     * The file manifest file statistics
     */
    private final FMFStatsFile statsFile;
    /**
     * The file for the history file data
     */
    private final DataFile historyDataFile;
    /**
     * The file for the file path index - 128-bit MD5 FileId of path
     */
    private final BplusTreeIndexFile fileIdIndex;
    /**
     * The b+tree index of parentFileId and fileId for finding children of a given directory
     */
    private final BplusTreeIndexFile parentChildIndex;
    /**
     * The file for the "indexing todo list" entries.
     */
    private final LegacyIndexingTodoListFile indexingTodoList;
    /**
     * Should be set if the indexes have changed and should be re-built
     */
    private boolean reindex;
    /**
     * Track handler so we can track entry modifications/deletions
     */
    private IFileManifestHandler handler;
    /**
     * Computes entryChecksum before writing
     */
    private final MD5 entryMd5 = new MD5();
    /**
     * Whether or not to update indexes
     */
    private boolean indexesDisabled;

    private FMFEntryBuffer entryWriteBuf = new FMFEntryBuffer();

    /**
     * ByteBuffer used to write/read specifically to the "fixed" portion of the backup file record.
     */
    private final ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);

    /**
     * Constructor for multiple files.
     */
    public FileManifest(String path, String historyPath) {
        super(path);
        statsFile = new FMFStatsFile(path + STATS_EXT);
        historyDataFile = new DataFile(historyPath);

        fileIdIndex = new BplusTreeIndexFile(path + INDEX_EXT, FILE_ID_SIZE);
        parentChildIndex = new BplusTreeIndexFile(path + PARENT_CHILD_EXT, PARENT_CHILD_INDEX_KEY_LEN);
        indexingTodoList = new LegacyIndexingTodoListFile(path + INDEXING_TODO_LIST_EXT);
    }

    void setModifiedHandler(IFileManifestHandler handler) {
        this.handler = handler;
    }

    /**
     * Opens the backup file manifest and initializes the stats.
     */
    @Override
    public final synchronized FileManifest open() throws FileNotFoundException, FileLockException, IOException {
        if (!isOpen()) {
            super.open();
            statsFile.open();
            historyDataFile.open();
            openFileIdIndex();
            openParentChildIndex();
            initStats(false);
        }
        return this;
    }

    /**
     * If clear is specified, then stats are zeroed out now.  The initial
     * number of files and entries is then calculated based on the current size of the FileManifest.
     *
     * @param clear if the stats should be reset to zero before calculation.
     */
    @Override
    public final synchronized void initStats(boolean clear) throws IOException {
        if (clear) {
            statsFile.setStats(0, 0);
        }
        if (getDataSize() > 0) {
            FMFStats fmfStats = statsFile.getStats();
            // A stored count of zero or less on non-empty data is treated as missing, and the data
            // file is scanned again.
            if (fmfStats.numSavedFiles <= 0 || fmfStats.numEntries <= 0) {
                calcStats();
            }
        }
    }

    private final void openFileIdIndex() throws IOException {
        try {
            fileIdIndex.open();
        } catch (Exception e) {
            log.warn("Exception while opening FMF.FileId index! Clearing indexes..." + this + ", " + e);
            clearIndexes();
        }
        // An empty manifest with a non-empty index is out of sync, so the index is cleared. The
        // reverse case is rebuilt lazily.
        if (length() == 0 && fileIdIndex.firstKey() != null) {
            log.info("File is empty but the FMF.FileId index has a key! Clearing indexes..." + this);
            clearIndexes();
        } else if (length() > 0 && fileIdIndex.firstKey() == null) {
            log.trace("File has length but no FMF.FileId first key, re-build indexes! " + this);
            reindex = true;
        }
    }

    private final void openParentChildIndex() throws IOException {
        try {
            parentChildIndex.open();
            ByteArray firstKey = parentChildIndex.firstKey();
            // Keys must be exactly 32 bytes, a parent id followed by a child id. Any other length
            // means the index file is unusable.
            if (firstKey != null && firstKey.length() != PARENT_CHILD_INDEX_KEY_LEN) {
                throw new Exception("Corrupt parent/child map!");
            }
        } catch (Exception e) {
            log.warn("Exception while opening FMF.Parent-Child index! Clearing indexes..." + this + ", " + e);
            clearIndexes();
        }
        if (length() == 0 && parentChildIndex.firstKey() != null) {
            log.info("File is empty but the FMF.Parent-Child index has a key! Clearing indexes..." + this);
            clearIndexes();
        } else if (length() > 0 && parentChildIndex.firstKey() == null) {
            log.trace("File has length but no FMF.Parent-Child first key, re-build indexes! " + this);
            reindex = true;
        }
    }

    @Override
    protected final void cleanup() {
        super.cleanup();
        historyDataFile.close();
        fileIdIndex.close();
        parentChildIndex.close();
        indexingTodoList.close();
        statsFile.close();
    }

    /**
     * Override truncate to clear stats and reset indexes
     */
    @Override
    public synchronized void truncate(long size) throws IOException {
        super.truncate(size);

        // Indexes may point past the new end, so they are cleared and rebuilt on the next read.
        clearIndexes();
        initStats(true);
    }

    /**
     * Overriding clear method because this file is a multi-part.
     */
    @Override
    public final synchronized void clear() throws IOException {
        super.clear();
        historyDataFile.clear();
        indexingTodoList.clear();

        if (handler != null) {
            handler.fileManifestCleared();
        }
    }

    /**
     * Notifies the handler that the manifest was found corrupted.
     */
    private void corrupted() {
        if (handler != null) {
            handler.fileManifestCorrupted();
        }
    }

    /**
     * Overriding delete method because this file is a multi-part.
     *
     * @return true if it deleted all parts, false otherwise
     */
    @Override
    public final boolean delete() {
        boolean fileDeleted = super.delete();
        boolean historyDeleted = historyDataFile.delete();
        boolean indexesDeleted = deleteIndexes();
        boolean statsDeleted = statsFile.delete();
        boolean todoDeleted = indexingTodoList.delete();

        // Every part is deleted even if an earlier one fails, and the result is true only if all
        // of them succeeded.
        return fileDeleted && historyDeleted && indexesDeleted && statsDeleted && todoDeleted;
    }

    /**
     * Return the combined length of the data file, the history data file and the indexing todo list.
     */
    @Override
    public long length() {
        return super.length() + historyDataFile.length() + indexingTodoList.length();
    }

    /**
     * Clears all the indexes, but does not delete the index files.  Primarily called internally when index errors occur.
     */
    @Override
    public final synchronized void clearIndexes() throws IOException {
        reindex = true;

        fileIdIndex.clear();
        parentChildIndex.clear();
    }

    /**
     * Deletes all indexes and their files
     */
    private final boolean deleteIndexes() {
        return fileIdIndex.delete() && parentChildIndex.delete();
    }

    /**
     * Disables index updates.<BR>
     * Externally it is useful in combination with mass delete operations<BR>
     * like prune or repair to disable the index.
     */
    final synchronized void disableIndexes() throws IOException {
        clearIndexes();
        // Disabled indexes make getPosition return -1, so lookups treat every file as new.
        indexesDisabled = true;
    }

    /**
     * Enables index updates.<BR>
     * After this is done, all indexes will be cleared and any attempts to<BR>
     * read from it will re-build the indexes.
     */
    final synchronized void enableIndexes() throws IOException {
        clearIndexes();
        indexesDisabled = false;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FILE VERSION METHODS << [saving]
    // ______________________________________________________________________________
    //
    @Override
    public final synchronized void saveSecureBackupFileVersionAndFileHistory(SecureFileVersion svf,
                                                                             FileHistory fileHistory)
                    throws IOException {
        boolean newFile = false;

        FileManifestEntry entry = getEntryFromExisting(svf);
        if (entry == null) {
            newFile = true;

            long position = getDataSize();
            entry = newFileManifestEntry(position, svf);
        }
        writeEntry(entry, newFile, fileHistory);
    }

    @Override
    public final synchronized void saveRemovedEntry(SecureBackupFile sbf) throws IOException {
        long now = System.currentTimeMillis();
        // A removed entry is written with a deleted version and no history. It counts as an entry,
        // but not as a saved file.
        Version version = new Version(now, 0, 0, null, sbf.getFileType());
        version.deleted(now);
        SecureFileVersion sfv = new SecureFileVersion(sbf, version);
        long position = getDataSize();
        FileManifestEntry entry = newFileManifestEntry(position, sfv);
        // newFile is false, so this placeholder is never indexed.
        writeEntry(entry, false, null);
        statsFile.adjustStats(0, 1);
    }

    /**
     * Saves the indicated VersionData object to the File Manifest and, if indexing is enabled, adds the
     * entry into the indexing Todo List.
     *
     * @param svf             The SecureFileVersion - filename, last modified, etc - that has been backed up
     * @param versionData     The VersionData to add, or null for a deleted version.
     * @param indexingEnabled true if the entry should be added to the indexing todo list
     * @return true if the entry was written as a new file, false otherwise.
     */
    @Override
    public final synchronized boolean saveSecureBackupFileVersionData(SecureFileVersion svf,
                                                                      VersionData versionData,
                                                                      boolean indexingEnabled)
                    throws IOException {
        boolean newFile;
        FileHistory fileHistory = null;

        FileManifestEntry entry = getEntryFromExisting(svf);
        if (entry != null) {
            newFile = false;
            fileHistory = getFileHistory(entry.getFileHistoryPointer());
        } else {
            newFile = true;
            long position = getDataSize();
            entry = newFileManifestEntry(position, svf);
        }

        if (fileHistory == null) {
            fileHistory = new FileHistory(svf.getFileId());
        }

        if (versionData == null) {
            Version version = svf.getVersion();
            assert (version.isDeleted());
            // The default handlerId is used only when the history has no earlier version to copy
            // from.
            short handlerId = 4;
            VersionData last = fileHistory.getLastVersionData();
            if (last != null) {
                handlerId = last.getHandlerId();
            }
            versionData = fileHistory.addDeletedVersionData(version, handlerId);
        } else {
            fileHistory.addVersionData(versionData);
        }
        // The version bytes stored in the entry must equal those of the newest version in the
        // history, because writeEntry compares their timestamps.
        assert (ByteArray.equals(svf.getVersion().toVersionBytes(), versionData.toVersionBytes()));

        writeEntry(entry, newFile, fileHistory);

        if (indexingEnabled) {
            addIndexingTodoListEntry(new LegacyIndexingTodoListKey(svf.getFileId(), svf.getTimestamp()));
        }

        return newFile;
    }

    /**
     * Get and verify and/or modify existing FileManifestEntry matching fileId of svf.
     *
     * @param svf secure file version
     * @return existing entry matching the fileId of svf, if any
     * @throws IOException
     */
    private final FileManifestEntry getEntryFromExisting(SecureFileVersion svf) throws IOException {
        try {
            SecureBackupFile backupFile = svf.getBackupFile();
            FileId fileId = backupFile.getFileId();
            FileManifestEntry existingEntry = getEntry(fileId);
            if (existingEntry != null) {
                FileId foundFileId = existingEntry.getFileId();
                // The index pointed at a record with a different fileId, so the indexes are
                // cleared and will be rebuilt from the data on the next read.
                if (!fileId.equals(foundFileId)) {
                    // Corrupt file manifest!
                    clearIndexes();
                    throw new IOException("Unexpected fileId found when writing an existing backup file!  Indexes cleared! - svf=" +
                                          svf + ", existingEntry=" + existingEntry + ", " + this);
                }
                // Check if the path bytes length is different.  If it is, we must use a new entry to write.
                short existingPathLen = existingEntry.getVariablePathStructureLength();
                short newPathLen = (short) backupFile.getEncPathTypeStructureLength();
                // A record can only be overwritten in place when its path structure length is the
                // same. Otherwise the next record's offset would shift, so the entry is moved to
                // the data end.
                if (existingPathLen != newPathLen) {
                    log.debug("New path bytes length is different than existing.  Cannot reuse FMF entry " + svf + ", " +
                              this);
                    long position = getDataSize();
                    existingEntry.setNewPosition(position);
                }

                // replace secure file version with new one, but leave the versions, etc, intact
                existingEntry.secureFileVersion = svf;
            }
            return existingEntry;
        } catch (CorruptFileManifestException e) {
            log.warn("Existing entry was corrupted, returning null. " + e + ", " + svf + ", " + this);
            return null;
        }
    }

    /**
     * Do sanity checks, write the entry, and update statistics if appropriate.
     * This is the main "write record" method.  Used for appending new records
     * and updating old ones.
     *
     * @param entry       Entry to write to file
     * @param newFile     true if new version is new file, false if an existing file
     * @param fileHistory the file history matching entry, if any
     * @throws IOException
     */
    private final void writeEntry(FileManifestEntry entry, boolean newFile, FileHistory fileHistory)
            throws IOException {
        SecureBackupFile backupFile = entry.secureFileVersion.getBackupFile();
        long versionTimestamp = entry.secureFileVersion.getVersion().getTimestamp();
        FileId fileId = backupFile.getFileId();

        // Verify backup timestamp
        if (versionTimestamp < ValidFields.MIN_BACKUP_TIMESTAMP ||
            versionTimestamp > ValidFields.MAX_TIMESTAMP) {
            throw new FileManifestRuntimeException("FMF-ERROR: writeEntry(): INVALID version's backup timestamp! " +
                                                   entry + "," + this);
        }
        if (backupFile.getEncPathTypeStructureLength() > ValidFields.MAX_ENC_PATH_LEN) {
            throw new FileManifestRuntimeException(
                    "FMF-ERROR: writeEntry(): ENC PATHLEN TOO LONG! " + entry + "," + this);
        }

        ByteBuffer writeBuf = entryWriteBuf.getWriteBuf(entry);

        // calculate the checksum for this entry and store in fileHistory if any
        entry.toChecksumByteBuffer(writeBuf, true);
        MD5Value entryChecksum = getEntryMd5(writeBuf);
        if (fileHistory != null) {
            // Verify Fh's last version matches
            Version fhLastVersion = fileHistory.getLastVersionData();
            // The history is saved only when its last version has the same timestamp as the
            // entry's version. A mismatch throws before anything is written.
            if (fhLastVersion != null && versionTimestamp == fhLastVersion.getTimestamp()) {

                // Update history with this checksum and save history.
                fileHistory.setFileManifestEntryChecksum(entryChecksum);
                saveFileHistory(fileId, fileHistory, entry);

            } else {
                throw new FileManifestRuntimeException(
                        "FMF-ERROR: Inconsistent last Versions! Skipping save..." + "entry=" + entry + ", fhLastVersion=" + fhLastVersion);
            }
        }

        // write entry to FMF
        entry.toEntryByteBuffer(writeBuf);
        if (log.isTraceEnabled()) {
            log.trace("Write entry {} to {}", entry, getPath());
        }
        // The entry goes to entry.position. That is either the data end for a new record, or the
        // old offset when the path length is unchanged.
        super.write(writeBuf, entry.position);

        // if the entry was written at a new position, remove the old record
        if (entry.isRemoveOldRecord()) {
            newFile = removeSecureBackupFile(fileId);
        }

        if (newFile) {
            // increment stats for both num files and num records
            statsFile.adjustStats(1, 1);
            if (!indexesDisabled) { // skipped while indexes are disabled
                // Indexes are built before the new entry is added, so that a later rebuild does
                // not lose it and a pending reindex is not applied to a half-filled index.
                buildIndexes(); // need indexes in place to add this entry...

                // update indexes
                fileIdIndex.set(backupFile.getFileId(), entry.position);
                addParentChildIndex(backupFile.getFileId(), backupFile.getParentFileId());
            }
        }
    }

    private final MD5Value getEntryMd5(ByteBuffer data) {
        entryMd5.init();
        entryMd5.update(data.array(), data.position(), data.remaining());
        return new MD5Value(entryMd5.getValue());
    }

    /**
     * Create a new FileManifestEntry without file history.
     *
     * @param position this entry will be written at
     * @param sfv      secure file version to be stored at this entry
     * @return the new entry
     */
    private FileManifestEntry newFileManifestEntry(long position, SecureFileVersion sfv) {
        short variableLen = (short) sfv.getBackupFile().getEncPathTypeStructureLength();
        return new FileManifestEntry(position, sfv, new FileHistoryPointer(sfv.getFileId()), variableLen);
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FILE VERSION METHODS << [query & remove]
    // ______________________________________________________________________________
    //
    //
    // QUERY
    //
    /**
     * Does an index search for the file id and returns the position
     *
     * @param fileId the byte representation of the file path to search for
     * @return the position in the data file if found, -1 if not
     */
    private final synchronized long getPosition(FileId fileId) throws IOException {
        if (!indexesDisabled) { // skipped while indexes are disabled
            buildIndexes();
            return fileIdIndex.getPosition(fileId);
        }
        return -1;
    }
    //
    // REMOVE
    //

    /**
     * Marks the entry for the fileId as removed.  The fileId stored at the indexed position is
     * checked against the requested one before the entry is changed.
     *
     * @param fileId the fileId of the entry to remove
     * @return returns true if the entry contains the fileId was found and removed, false otherwise
     * @throws IOException if the entry cannot be read or written or if stats cannot be set
     */
    @Override
    public final synchronized boolean removeSecureBackupFile(FileId fileId)
            throws IOException {
        boolean removed = false;

        long position = getPosition(fileId);
        // The index returns -1 when the fileId is not found, and also whenever indexes are
        // disabled.
        if (position > -1) {
            ByteBuffer fixedBuf = getFixedByteBufferAtPosition(position);
            // The first 16 bytes of the fixed portion are the fileId, which confirms that the
            // index points to the right record before it is overwritten.
            FileId foundFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            if (fileId.equals(foundFileId)) {
                remove(fixedBuf, position);
                removed = true;

                // decrement saved files, leave number of entries the same
                statsFile.adjustStats(-1, 0);
            } else {
                // Corrupt file manifest!
                FileManifestRuntimeException e = new FileManifestRuntimeException(
                        "Unexpected fileId found when removing a backup file! - fileId=" + fileId + ", position=" +
                        position + ", foundFileId=" + foundFileId + ", " + this);
                log.warn("Exception removing backupFile! " + e, e);
            }
        }
        return removed;
    }

    /**
     * Overwrites the fileId bytes of the record at position with REMOVED_FILE_ID and marks it removed.
     *
     * @param fixedBuf fixed portion of the record
     * @param position position of the record
     * @throws IOException
     */
    private void removeDuplicate(ByteBuffer fixedBuf, long position)
            throws IOException {
        // Overwriting the fileId with REMOVED_FILE_ID keeps later index rebuilds from indexing
        // this duplicate again.
        fixedBuf.position(FILE_ID_POS);
        fixedBuf.put(REMOVED_FILE_ID.array());
        remove(fixedBuf, position);
    }

    /**
     * Clears the file history pointer of the fixed portion and writes it at position, marking the record removed.
     */
    private void remove(ByteBuffer fixedBuf, long position)
            throws IOException {
        // A history position of -1 marks the record as removed, and the rest of the record is kept
        // as it is. isRemoved() on both FixedPortion and FileManifestEntry relies on this.
        fixedBuf.position(FH_DATA_POS_POS);
        fixedBuf.putLong(NO_FILE_HISTORY_POS);
        fixedBuf.position(FH_DATA_LEN_POS);
        fixedBuf.putInt(0);
        fixedBuf.rewind();
        super.write(fixedBuf, position);
    }

    @Override
    public final synchronized boolean contains(FileId fileId) throws IOException {
        FileManifestEntry entry = getEntry(fileId);
        return entry != null;
    }

    /**
     * Fetches the file by doing a search on the fileId.
     */
    @Override
    public final synchronized SecureFileVersion getSecureBackupFileVersion(FileId fileId) throws IOException {
        long position = getPosition(fileId);
        if (position > -1) {
            FileManifestEntry entry = getEntryAtPosition(position);
            if (entry.isRemoved()) {
                return null;
            }
            SecureFileVersion sfv = entry.secureFileVersion;
            if (!sfv.getFileId().equals(fileId)) {
                clearIndexes();
                FileManifestRuntimeException d =
                        new FileManifestRuntimeException("File Ids DO NOT MATCH, clearing indexes! requested=" +
                                                         fileId + ", found= " + sfv + ", " + this);
                log.warn(d.getMessage(), d);
                return null;
            }
            return sfv;
        }
        return null;
    }

    @Override
    public final synchronized List<SecureFileVersion> getChildren(FileId fileId) throws IOException {
        return getChildren(fileId, null);
    }

    /**
     * @param fileId
     * @param batch  optional, if present return at most batchSize children of the next batch
     * @return the children, or null if there are none
     * @throws IOException
     */
    private final synchronized List<SecureFileVersion> getChildren(FileId fileId, FileVersionSetBatch batch)
            throws IOException {
        Collection<FileId> childIds = getChildrenFileIds(fileId, batch);
        if (childIds != null && childIds.size() > 0) {
            ArrayList<SecureFileVersion> children = new ArrayList<SecureFileVersion>(childIds.size());
            for (FileId childId : childIds) {
                SecureFileVersion child = getSecureBackupFileVersion(childId);
                if (child != null) {
                    children.add(child);
                }
            }
            return children;
        } else {
            return null;
        }
    }

    @Override
    public final synchronized List<FileId> getChildrenFileIds(FileId parentFileId)
            throws IOException {
        return getChildrenFileIds(parentFileId, null);
    }

    /**
     * Get the direct children of parentFileId as a list of FileIds. When batch is given,
     * start after batch.lastFileId, or from the first child if lastFileId is not present,
     * and return at most batch.batchSize children.
     *
     * @param batch optional batch information.
     * @return list of fileIds for parentFileId or null if none
     * @throws IOException
     */
    @Override
    public final synchronized List<FileId> getChildrenFileIds(FileId parentFileId, FileVersionSetBatch batch)
            throws IOException {
        buildIndexes();

        boolean backForSeconds = batch != null && batch.getLastFileId() != null;
        FileId firstChild = backForSeconds ? batch.getLastFileId() : FIRST_FILE_ID;
        // The key is parentFileId (16 bytes) followed by the child id. Starting from the
        // FIRST_FILE_ID sentinel, or from the last id of a batch, nextKey walks that parent's keys
        // in order.
        ByteArray key = new ByteArray(parentFileId, firstChild);
        // If this key is missing, the parent has no sentinel. For a batch, it also means the last
        // returned id is no longer indexed, and null is returned.
        if (parentChildIndex.containsKey(key)) {
            List<FileId> children = new ArrayList<FileId>();

            // The first nextKey call moves past lastFileId, so it is not returned a second time.
            // The loop's own nextKey then reads the key after that.
            if (backForSeconds) {
                // Have (parentFileId, firstChild) move us to the next (parentFileId, *) if backForSeconds
                parentChildIndex.nextKey(key);
            }

            // The loop stops at the first key that belongs to a different parent, because the keys
            // are ordered by their leading parentFileId.
            while ((key = parentChildIndex.nextKey(key)) != null && key.startsWith(parentFileId)) {
                // The child fileId is the second 16 bytes of the 32-byte key.
                FileId childFileId = new FileId(key.subArray(FILE_ID_SIZE, PARENT_FILE_ID_SIZE));
                children.add(childFileId);

                // Stop when we hit children.size() == batch.batchSize. This distinguishes a
                // full batch from the last partial batch since batch is set as done below after
                // the loop.
                if (batch != null && children.size() >= batch.getBatchSize()) {
                    return children;
                }
            }

            if (batch != null) {
                batch.setDone(true); // the iterator is at the end, there are no more kids
            }

            return children;
        } else {
            // No children
            return null;
        }
    }

    /**
     * Retrieves the secure comparePath.  If the fileIds collection is passed it will be populated
     * with the the parentFileIds starting with the parent of the requested fileId to root.
     */
    @Override
    public final synchronized String
    getSecureComparePath(SecureBackupFile backupFile, SizedMap<FileId, String> cache,
                         List<FileId> fileIds)
            throws MissingParentException, InvalidFileIdException, IOException {
        buildIndexes();
        if (fileIds != null) {
            fileIds.clear();
        }
        FileId fileId = backupFile.getFileId();
        FileId parentFileId = backupFile.getParentFileId();
        String parentPath = getSecureComparePath(fileId, parentFileId, backupFile.getFileType(), cache, fileIds);
        String comparePath = parentPath + fileId;
        if (backupFile.isDirectory()) {
            comparePath += "/";
        }
        return comparePath;
    }

    /**
     * Retrieves the secure comparePath.  If the fileIds collection is passed it will be populated
     * with the the parentFileIds starting with the parent of the requested fileId to root.
     */
    private String
    getSecureComparePath(FileId fileId, FileId parentFileId, byte fileType,
                         SizedMap<FileId, String> cache,
                         List<FileId> fileIds)
            throws MissingParentException, InvalidFileIdException, IOException {
        if (fileIds != null) {
            fileIds.add(parentFileId);
        }
        String comparePath = "";
        if (!FileId.ROOT_ID.equals(parentFileId)) {
            String parentPath = cache != null ? cache.get(parentFileId) : null;
            if (parentPath == null) {
                FileId parentOfParentFileId = getParentFileId(parentFileId);
                if (parentOfParentFileId == null) {
                    // The chain to the root is broken, so no compare path can be built.
                    throw new MissingParentException(parentFileId, fileId,
                                                     "Missing parent entry for fileId=" + fileId + ", parentFileId=" +
                                                     parentFileId + ", fileType=" + fileType);
                }
                // A record whose parent is itself would make the recursion loop forever, so it is
                // rejected here.
                if (parentFileId.equals(parentOfParentFileId)) {
                    throw new InvalidFileIdException("Parent of parent matches parent! fileId=" + fileId +
                                                     ", parentFileId=" + parentFileId + ", fileType=" +
                                                     fileType + ", parentOfParentFileId=" + parentOfParentFileId);
                }
                // The parent of a type-3 or type-2 entry is given type 0. Every other parent is
                // given type 1, and only type-1 parents are stored in the cache.
                byte parentType = fileType != 3 && fileType != 2 ? (byte) 1 : (byte) 0;
                parentPath = getSecureComparePath(parentFileId, parentOfParentFileId, parentType, cache, fileIds);
                if (cache != null && parentType == 1) {
                    cache.put(parentFileId, parentPath);
                }
            }
            comparePath = parentPath + parentFileId + "/";
        }
        return comparePath;
    }

    /**
     * Gets the parent fileId of the given fileId.
     */
    private final FileId getParentFileId(FileId fileId) throws IOException {
        FileId parentFileId = null;
        long position = getPosition(fileId);
        if (position > -1) {
            ByteBuffer fixedBuf = getFixedByteBufferAtPosition(position);
            FileId tmpFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            if (tmpFileId.equals(fileId)) {
                // The buffer position is now past the fileId, so this second read gets the
                // parentFileId.
                parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            } else {
                log.warn("getParentFileId(): FileId does not match! fileId=" + fileId + ", tmpFileId=" + tmpFileId);
            }
        }
        return parentFileId;
    }

    /**
     * Fetches the entry for the fileId
     *
     * @param fileId the fileId to search on
     * @return the FileManifestEntry if its found and not removed, null if not
     * @throws IOException if the file position is out of range
     */
    @Override
    public final synchronized FileManifestEntry getEntry(FileId fileId) throws IOException {
        long position = getPosition(fileId);
        if (position > -1) {
            FileManifestEntry entry = getEntryAtPosition(position);
            return entry.isRemoved() ? null : entry;
        }
        return null;
    }

    /**
     * Fetches the record at that position
     *
     * @param position position in file to read
     * @return the FileManifestEntry object at the position
     * @throws IOException if the position is greater than the file length
     */
    private final FileManifestEntry getEntryAtPosition(long position) throws IOException {
        FixedPortion fixedPortion = getFixedPortionOfBackupFileAtPosition(position);
        return getEntryAtPosition(fixedPortion);
    }

    private final FileManifestEntry getEntryAtPosition(FixedPortion fixedPortion) throws IOException {
        // SECURE PATH
        long position = fixedPortion.entryPosition;
        short pathLen = fixedPortion.encPathLen;
        // read path bytes
        byte[] encPathStructure = new byte[pathLen];

        // A zero-length path reads no bytes and gives an empty structure.
        if (pathLen > 0) {
            super.get(encPathStructure, position + FIXED_PORTION_SIZE);
        }
        // Break into encPathType and encPathBytes
        EncPathBytesHelper.EncPathStructureElements elements = EncPathBytesHelper.extract(encPathStructure);

        SecureBackupFile bf = new SecureBackupFile(fixedPortion.fileId, fixedPortion.parentFileId,
                                                   fixedPortion.fileType, elements.encPathType, elements.encPathBytes);
        SecureFileVersion fv = new SecureFileVersion(bf, fixedPortion.version);

        // create history pointer
        FileHistoryPointer pointer = new FileHistoryPointer(fixedPortion.fileId, fixedPortion.fhPosition,
                                                            fixedPortion.fhLength);

        return new FileManifestEntry(position, fv, pointer, pathLen);
    }

    /**
     * Reads and validates the fixed portion of the entry at position.
     *
     * @param position Position to read the fixed portion from
     * @return the validated FixedPortion
     */
    private final FixedPortion getFixedPortionOfBackupFileAtPosition(long position)
            throws CorruptFileManifestException, IOException {
        ByteBuffer buffer = getFixedByteBufferAtPosition(position);
        FixedPortion fixedPortion = new FixedPortion(position, buffer);
        try {
            validateFixedPortion(fixedPortion, false);
        } catch (CorruptFileManifestException e) {
            corrupted();
            throw e;
        }
        return fixedPortion;
    }

    /**
     * Reads the FIXED_PORTION_SIZE bytes into a ByteBuffer from the passed in position. Ensures that it was a full
     * read and not partial.
     *
     * @param position The position to read from.
     */
    private final ByteBuffer getFixedByteBufferAtPosition(long position) throws IOException {
        fixedBuf.clear();
        super.get(fixedBuf, position);
        fixedBuf.flip();
        // A short read means the file ends in the middle of a record. The file is truncated at
        // that record, so later scans end cleanly at the data end.
        if (fixedBuf.remaining() != FIXED_PORTION_SIZE) {
            // Incomplete entry: clear the indexes and truncate at this position.
            clearIndexes();
            // The description is taken before truncate, so the exception message shows the file
            // both before and after.
            String thisBefore = "" + this;
            truncate(position);
            throw new IOException("INCOMPLETE BACKUP FILE RECORD...Indexes cleared. Truncated to position=" + position +
                                  ", fixedBuf=" + fixedBuf + ", thisBefore=" + thisBefore +
                                  ", this after truncate: " + this);
        }
        return fixedBuf;
    }

    /**
     * Validates the fixed portion and, if ciphers are given, that the entry can be decrypted.
     *
     * @throws CorruptFileManifestException
     * @throws IOException
     */
    private void validateEntry(FixedPortion fixedPortion, boolean repairMode, BackupCiphers ciphers)
            throws CorruptFileManifestException, IOException {
        validateFixedPortion(fixedPortion, repairMode);
        if (ciphers != null) {
            // Validate that the entry can be decrypted
            FileManifestEntry entry = getEntryAtPosition(fixedPortion);
            try {
                entry.getSecureFileVersion().toFileVersion(ciphers);
            } catch (CryptoException e) {
                String msg = msgR("CryptoException decrypting entry! " + entry + ", " + e);
                log.warn(msg);
                throw new CorruptFileManifestException(msg, fixedPortion);
            }
        }
    }

    /**
     * Validates the path bytes length, src len, fh pos and fh len, and type.
     *
     * @throws CorruptFileManifestException If the passed fixedPotion is invalid.
     */
    private void validateFixedPortion(FixedPortion fixedPortion, boolean repairMode)
            throws CorruptFileManifestException {
        // Validate fileType
        boolean validType = FileStat.isValidType(fixedPortion.fileType);

        boolean validBackupTs = isValid(fixedPortion.version.getTimestamp(),
                                        ValidFields.MIN_BACKUP_TIMESTAMP,
                                        ValidFields.MAX_TIMESTAMP);


        byte versionFileType = fixedPortion.version.getFileType();
        boolean validVersionType = FileStat.isValidType(versionFileType);

        boolean typesMatch = (fixedPortion.fileType == versionFileType);
        boolean validEncPathLength = isValid(fixedPortion.encPathLen, 0,
                                             ValidFields.MAX_ENC_PATH_LEN);

        boolean validBasics = (validType && validBackupTs && validVersionType && validEncPathLength && typesMatch);

        boolean removed = fixedPortion.isRemoved();
        // A removed record is checked only for type, timestamp and path length. Its history fields
        // are -1 and 0 and are not range-checked.
        if (removed) {
            if (!validBasics) {
                String msg = null;
                if (!repairMode) {
                    StringBuilder m = new StringBuilder();
                    m.append(", validType = ").append(validType);
                    m.append(", validBackupTs = ").append(validBackupTs);
                    m.append(", validVersionType = ").append(validVersionType);
                    m.append(", validEncPathLength = ").append(validEncPathLength);
                    m.append(", typesMatch = ").append(typesMatch);

                    msg = "CORRUPT FMF ENTRY (REMOVED) " + fixedPortion + m.toString() + ", " + this;
                    log.warn(msg);
                }
                // In repair mode the message is null, which keeps the byte-by-byte search from
                // flooding the log.
                throw new CorruptFileManifestException(msg, fixedPortion);
            }
        } else {
            boolean validSourceLength =
                    isValid(fixedPortion.version.getSourceLength(), 0,
                            ValidFields.MAX_SOURCE_LEN);
            // -1 is allowed because it is the removed marker, but a record with -1 has already
            // taken the removed branch.
            boolean validFHPos = isValid(fixedPortion.fhPosition, -1, ValidFields.MAX_FH_POS);
            boolean validFHLength =
                    isValid(fixedPortion.fhLength, 0, ValidFields.MAX_FH_LEN);

            if (!validBasics || !validSourceLength || !validFHPos || !validFHLength) {
                String msg = null;
                if (!repairMode) {
                    StringBuilder m = new StringBuilder();
                    m.append(", validType = ").append(validType);
                    m.append(", validBackupTs = ").append(validBackupTs);
                    m.append(", validSourceLength = ").append(validSourceLength);
                    m.append(", validVersionType = ").append(validVersionType);
                    m.append(", validFHPos = ").append(validFHPos);
                    m.append(", validFHLength = ").append(validFHLength);
                    m.append(", validEncPathLength = ").append(validEncPathLength);
                    m.append(", typesMatch = ").append(typesMatch);
                    msg = "CORRUPT FMF ENTRY " + fixedPortion + m.toString() + ", " + this;
                    log.warn(msg);
                }
                throw new CorruptFileManifestException(msg, fixedPortion);
            }
        }
    }
	
    private static boolean isValid(long val, long min, long max) {
        return val >= min && val <= max;
    }

    private static boolean isValid(int val, int min, int max) {
        return val >= min && val <= max;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FILE HISTORY METHODS
    // ______________________________________________________________________________
    //

    private final void saveFileHistory(FileId fileId, FileHistory fileHistory, FileManifestEntry entry)
            throws IOException {
        DataFile hdf = historyDataFile;

        ByteBuffer fhBytes = fileHistory.toBytes();
        int length = fhBytes.remaining();
        long position;

        FileHistoryPointer prevFhPointer = entry.fileHistoryPointer;
        // The old history slot is reused only when the new bytes fit within its length. Otherwise
        // the history is appended, and the old bytes stay unreferenced in the history file.
        if (prevFhPointer != null && prevFhPointer.fhPosition > NO_FILE_HISTORY_POS &&
            prevFhPointer.fhLength >= length) {
            position = prevFhPointer.fhPosition; // write over old FH
        } else {
            position = hdf.getDataSize(); // append!
        }

        if (log.isTraceEnabled()) {
            log.trace("Write entry {} to {}", fileHistory, hdf.getPath());
        }
        hdf.write(fhBytes, position);

        // set new history pointer in entry
        entry.fileHistoryPointer = new FileHistoryPointer(fileId, position, length);
    }

    /**
     * Creates an instance of FileHistory from the file manifest file and history data file using the fileId as a
     * reference.
     */
    @Override
    public final synchronized FileHistory getFileHistory(FileId fileId)
            throws FileManifestEntryRemovedException, IOException {
        FileHistoryPointer pointer = getFileHistoryPointer(fileId);
        if (pointer == null || !pointer.hasHistory()) {
            return new FileHistory(fileId);
        }
        return getFileHistory(pointer);
    }

    @Override
    public final synchronized FileHistory getFileHistory(FileHistoryPointer pointer)
            throws FileManifestEntryRemovedException, IOException {
        try {
            long fhPosition = pointer.getFhPosition();
            int fhLen = pointer.getFhLength();
            // A pointer with no history, a length below 1, or a length above MAX_FH_LEN is treated
            // as corrupt. The entry is then removed and FileManifestEntryRemovedException is
            // thrown.
            if (pointer.hasHistory() && fhLen >= 1 && fhLen <= ValidFields.MAX_FH_LEN) {
                byte[] fhBytes = historyDataFile.getBytes(fhLen, fhPosition);
                try {
                    return new FileHistory(fhBytes);
                } catch (CompressionIOException e) {
                    throw new Exception(e);
                }
            } else {
                throw new Exception("INVALID File history pointer=" + pointer);
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            log.warn("Exception getting file history! Remove entry. pointer=" + pointer + ", e=" + e + ", " + this);
            FileId fileId = pointer.getFileId();
            try {
                removeSecureBackupFile(fileId);
            } finally {
                if (handler != null) {
                    handler.fileManifestEntryRemoved(fileId);
                }
            }
            throw new FileManifestEntryRemovedException(
                    "Exception getting file history...FMF entry removed - fileId=" + fileId + ", " + e + ", " + this, e);
        }
    }

    @Override
    public final synchronized VersionHistory getVersionHistory(FileId fileId)
            throws FileManifestEntryRemovedException, IOException {
        try {
            FileHistoryPointer pointer = getFileHistoryPointer(fileId);
            if (pointer == null || !pointer.hasHistory()) {
                return null;
            }
            int fhLen = pointer.getFhLength();
            // These are the same length bounds as in getFileHistory, with the same removal on
            // failure.
            if (fhLen >= 1 && fhLen <= ValidFields.MAX_FH_LEN) {
                byte[] fhBytes = historyDataFile.getBytes(pointer.getFhLength(), pointer.getFhPosition());
                try {
                    return new VersionHistory(fhBytes);
                } catch (CompressionIOException e) {
                    throw new Exception(e);
                }
            } else {
                throw new Exception("INVALID File history pointer=" + pointer);
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            try {
                removeSecureBackupFile(fileId);
            } finally {
                if (handler != null) {
                    handler.fileManifestEntryRemoved(fileId);
                }
            }
            throw new FileManifestEntryRemovedException(
                    "Exception getting version history...FMF entry removed - fileId=" + fileId + ", " + e + ", " +
                    this, e);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> ITERATOR METHODS
    // ______________________________________________________________________________
    //
    /**
     * Builds the indexes if needed and iterates over the keys of the fileId index.
     */
    @Override
    public final synchronized IOIterator<FileId> fileIdIterator() throws IOException {
        buildIndexes();
        return new FileIdIterator(fileIdIndex.keyIterator());
    }

    /**
     * Returns an iterator for this file manifest at the start of the file.
     */
    @Override
    public final IOIterator<FileManifestEntry> fileManifestEntryIterator() throws IOException {
        return fileManifestEntryIterator(false);
    }

    /**
     * <b>Allows the caller to include entries that were removed.</b>
     */
    @Override
    public final IOIterator<FileManifestEntry> fileManifestEntryIterator(boolean includeRemoved) throws IOException {
        return new FileManifestEntryIterator(includeRemoved);
    }

    @Override
    public synchronized IOIterator<LegacyIndexingTodoListKey> getIndexingTodoListIterator() throws IOException {
        return indexingTodoList.getIterator(this);
    }

    @Override
    public synchronized void addIndexingTodoListEntry(LegacyIndexingTodoListKey key) throws IOException {
        indexingTodoList.addEntry(key);
    }

    @Override
    public synchronized void removeIndexingTodoListEntry(LegacyIndexingTodoListKey key) throws IOException {
        indexingTodoList.removeEntry(key);
    }

    @Override
    public synchronized IndexingStats getIndexingStats() throws IOException {
        return indexingTodoList.getIndexingStats();
    }

    @Override
    public synchronized void setIndexingStats(IndexingStats stats) throws IOException {
        indexingTodoList.setIndexingStats(stats);
    }

    /**
     * Get all the file versions with file name (if fileNameOnly is true) or source path matching the regular expression
     * passed in. If batch is passed, at most batch.batchSize elements are returned and the done flag is set to true
     * once iteration is complete.
     *
     * @param regex        Java regular expression String to search for file names matching it
     * @param fileNameOnly when true, only do use the file name part of the source path
     * @param ciphers      used to decrypt FileVersions so we can match against the source
     * @param batch        optional, if present, then this is a batched request
     * @return a Collection of FileVersions
     * @throws IOException
     * @throws CryptoException
     */
    @Override
    public final synchronized Collection<SecureFileVersion>
    getFileVersionsBySourcePath(String regex, boolean fileNameOnly, BackupCiphers ciphers, FileVersionSetBatch batch)
            throws IOException, CryptoException {
        buildIndexes();
        List<SecureFileVersion> results = new ArrayList<SecureFileVersion>();

        Pattern pattern = Pattern.compile(regex);
        IOIterator<FileManifestEntry> iterator = fileManifestEntryIterator();
        while (iterator.hasNext()) {
            FileManifestEntry entry = iterator.next();
            FileVersion fileVersion = entry.secureFileVersion.toFileVersion(ciphers);
            if (fileVersion.isResourceFile()) {
                continue;
            }
            String input = fileNameOnly ? fileVersion.getPath().getName() :
                           fileVersion.getBackupFile().getSourcePath();
            if (pattern.matcher(input).matches()) {
                results.add(entry.secureFileVersion);
                if (batch != null && results.size() >= batch.getBatchSize()) {
                    return results;
                }
            }
        }

        if (batch != null) {
            batch.setDone(true);
        }

        return results;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> STATISTICS METHODS
    // ______________________________________________________________________________
    //
    /**
     * Return the stored count of entries
     *
     * @return number of entries in FMF
     */
    @Override
    public final synchronized int getNumEntries() {
        return statsFile.getStats().numEntries;
    }

    /**
     * Return the stored count of saved files
     *
     * @return number of saved files in FMF
     */
    @Override
    public final synchronized int getNumSavedFiles() {
        return statsFile.getStats().numSavedFiles;
    }

    /**
     * Calculates and returns the number of saved files (not including removed records)
     *
     * @return number of saved file manifests excluding those that have been removed
     * @throws IOException if error occurred while scanning stats from file manifest
     */
    @Override
    public final synchronized int calcNumSavedFiles() throws IOException {
        FMFStats stats = calcStats();
        return stats.numSavedFiles;
    }

    /**
     * Calculates and returns the number of total entries (including removed records)
     *
     * @return Number of entries
     * @throws IOException if there is a problem loading the file manifest
     */
    @Override
    public final synchronized int calcNumEntries() throws IOException {
        FMFStats stats = calcStats();
        return stats.numEntries;
    }

    /**
     * Does a scan of the FMF and collects the number of entries and number
     * of correct entries (not removed).  Once this number is determined,
     * it's updated in the stats record.
     */
    private final synchronized FMFStats calcStats()
            throws IOException {
        FMFStats stats = new FMFStats();
        try {
            log.debug("Calculating FMF stats..." + this);
            Stopwatch st = new Stopwatch();
            long dataSize = getDataSize();
            long entryPos = 0;
            while (entryPos < dataSize) {
                // A corrupt record stops the count early. The catch block below stores whatever
                // partial totals it has.
                FixedPortion fixed = getFixedPortionOfBackupFileAtPosition(entryPos);
                short pathLen = fixed.encPathLen;
                stats.numEntries++;
                if (!fixed.isRemoved()) {
                    stats.numSavedFiles++;
                }
                // Records are back to back, so the next one starts right after this record's fixed
                // portion and path bytes. For example, a record at 0 with a 100-byte path is
                // followed by one at 188.
                entryPos += FIXED_PORTION_SIZE + pathLen;
            }
            log.debug("Done calculating FMF stats...storing. stats=" + stats + ", time(ms)=" + st.stop());
            statsFile.setStats(stats.numSavedFiles, stats.numEntries);
        } catch (CorruptFileManifestException e) {
            log.warn("CorruptFileManifestException while calculating stats.  Setting to " + stats);
            // Zero is raised to 1 so that initStats does not start this scan again on every open.
            if (stats.numSavedFiles == 0) {
                stats.numSavedFiles = 1;
            }
            if (stats.numEntries == 0) {
                stats.numEntries = 1;
            }
            statsFile.setStats(stats.numSavedFiles, stats.numEntries);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            clearIndexes();
            corrupted();
            throw new FileManifestRuntimeException(
                    "FMF-ERROR: Unexpected Exception getting num backup files. FMF INDEXES CLEARED! " + this + ", " +
                    e, e);
        }
        return stats;
    }

    /**
     * Returns the file history pointer which includes the position in the file history data file and the size of the file
     * history data.
     */
    private final FileHistoryPointer getFileHistoryPointer(FileId fileId)
            throws IOException {
        long position = getPosition(fileId);
        if (position > -1) {
            // This reads only the 12 bytes of fhPosition and fhLength, not the whole fixed
            // portion.
            ByteBuffer buf = ByteBuffer.allocate(FH_DATA_POS_SIZE + FH_DATA_LEN_SIZE);
            get(buf, position + FH_DATA_POS_POS);
            buf.flip();
            return new FileHistoryPointer(fileId, buf.getLong(), buf.getInt());
        }
        return null;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> COMPACT METHOD
    // ______________________________________________________________________________
    //
    private String msgC(String s) {
        return "COMPACT:FMF: " + s + "; " + this;
    }

    /**
     * Compacts the FMF, leaving out all removed entries.
     */
    @Override
    public final synchronized void compact(CompactFileManifestRule rule, ProgressControl control)
            throws ControlException, IOException {
        boolean shouldCompact = rule.shouldCompact(this);
        if (!shouldCompact) {
            log.trace(msgC("Should compact is false, skipping. " + rule));
            return;
        }
        log.info(msgC("START rule=" + rule));
        boolean success = false;
        Stopwatch st = new Stopwatch();

        File saveFMFFile = new File(getPath() + SAVE_COMPACT_EXT);
        File saveHDFFile = new File(historyDataFile.getPath() + SAVE_COMPACT_EXT);
        saveFMFFile.delete();
        saveHDFFile.delete();
        String tempFMFPath = getPath() + TMP_COMPACT_EXT;
        String tempHDFPath = historyDataFile.getPath() + TMP_COMPACT_EXT;
        File tmpFMFFile = new File(tempFMFPath);
        File tmpHDFFile = new File(tempHDFPath);
        tmpFMFFile.delete();
        tmpHDFFile.delete();
        // start out by setting up temp FMF
        FileManifest tmp = new FileManifest(tempFMFPath, tempHDFPath);
        try {
            tmp.open();
            // The temp manifest is written without indexes, and they are rebuilt once on this
            // manifest after the files are swapped.
            tmp.disableIndexes();
            int total = getNumEntries();
            int count = 0;

            // Removed entries are iterated too, so that progress can be counted against
            // getNumEntries.
            IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
            while (iter.hasNext()) {
                FileManifestEntry entry = iter.next();
                control.check();
                control.increment();
                if (!entry.isRemoved()) {
                    try {
                        FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
                        tmp.saveSecureBackupFileVersionAndFileHistory(entry.getSecureFileVersion(), fileHistory);
                    } catch (FileManifestRuntimeException e) {
                        log.warn(msgC("FileManifestRuntimeException, skipping - entry=" + entry + ", " + e));
                    } catch (FileManifestEntryRemovedException e) {
                        log.warn(msgC("Bad FMF entry was removed while pruning, ignoring - entry=" + entry));
                    }
                } else if (entry.getSecureFileVersion().isDirectory() && log.isTraceEnabled()) {
                    log.trace("Removed directory skipped. " + entry);
                }
                count++;
                if (count % 10000 == 0 && count > 0) {
                    log.info(msgC("... " + count + "/" + total));
                }
            }
            tmp.close();

            File origFMFFile = null;
            File origHDFFile = null;
            try {
                clearIndexes();
                // The manifest is closed before the rename so that the files can be moved. The
                // finally block below reopens it whether or not the swap succeeded.
                close();
                origFMFFile = getPath();
                origHDFFile = historyDataFile.getPath();

                // rename original FMF and HDF so we can rename the new ones
                if (origFMFFile.renameTo(saveFMFFile) && origHDFFile.renameTo(saveHDFFile)) {

                    boolean revertFMF = false;
                    boolean renamedFMF = tmpFMFFile.renameTo(origFMFFile);
                    if (renamedFMF) {
                        boolean renamedHDF = tmpHDFFile.renameTo(origHDFFile);
                        if (renamedHDF) {
                            // we did it! delete saved FMF and HDF!
                            saveFMFFile.delete();
                            saveHDFFile.delete();
                            success = true;
                        } else {
                            log.warn(msgC("FAILED to rename HDF while pruning, reverting"));
                            // The history file could not be swapped, so the new manifest file is
                            // rolled back as well. The manifest and history file must always come
                            // from the same run.
                            revertFMF = true;
                            origHDFFile.delete();
                            if (!saveHDFFile.renameTo(origHDFFile)) {
                                log.warn(msgC("**** FAILED **** to rename HDF saved back to original!!!"));
                            }
                        }
                    } else {
                        log.warn(msgC("FAILED to rename FMF while pruning, reverting"));
                        revertFMF = true;
                    }
                    if (revertFMF) {
                        origFMFFile.delete();
                        if (!saveFMFFile.renameTo(origFMFFile)) {
                            log.warn(msgC("**** FAILED **** to rename FMF saved back to original!!!"));
                        }
                    }
                } else {
                    log.warn(msgC("**** FAILED **** to rename orig FMF files to saved!!!"));
                }
            } finally {
                // This reopens only the main file. clearIndexes has set reindex, so buildIndexes
                // scans the new data.
                DataFile.open(this); // re-open the FMF main file
                log.info(msgC("Rebuilding new indexes..."));
                buildIndexes(control);
            }
        } catch (ControlException e) {
            log.info(msgC("FMF compact INTERRUPTED"));
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new FileManifestRuntimeException(msgC("FMF-ERROR: Exception while compacting FMF! " + e), e);
        } finally {
            // remove the temporary files
            tmp.delete();
        }
        log.info(msgC("DONE - success=" + success + ", time(ms)=" + st.stop()));
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> DUMP FMF METHODS << [ for debugging ]
    // ______________________________________________________________________________
    //
    @Override
    public final synchronized void dumpFMF(long timestamp, boolean details, BackupCiphers ciphers) throws IOException {
        String thePath = getPath() + "." + timestamp + CSV_EXT;
        FileOutputStream out = new FileOutputStream(thePath);
        log.info("Dump to " + thePath);
        OutputStream detailsOut = null;
        if (details) {
            String detailsPath = historyDataFile.getPath() + "." + timestamp + ".txt";
            log.info("Dump to " + detailsPath);
            detailsOut = new BufferedOutputStream(new FileOutputStream(detailsPath));
        }
        dumpFMF(null, out, detailsOut, ciphers);
        out.flush();
        out.close();

        if (detailsOut != null) {
            detailsOut.flush();
            detailsOut.close();
        }
    }

    @Override
    public final synchronized void dumpFMF(Logger log, OutputStream out, OutputStream detailsOut, BackupCiphers ciphers)
            throws IOException {
        buildIndexes();
        dumpHeader(log, out);

        IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
        while (iter.hasNext()) {
            FileManifestEntry entry = iter.next();
            dump(log, out, entry.toFMFRecordString(ciphers));

            if (detailsOut != null && !entry.isRemoved()) {
                FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
                if (fileHistory != null) {
                    fileHistory.dump(detailsOut);
                } else {
                    log.warn("Missing file history for backupFile=" + entry);
                }
            }
        }
    }

    private final void dumpHeader(Logger log, OutputStream out) throws IOException {
        final String header = "fileId,parentFileId,type,path,versionTimestamp,sourceLastModified,sourceLength," +
                              "sourceChecksum,fileType,fhPosition,fhLen";
        dump(log, out, header);
    }

    private final void dump(Logger log, OutputStream out, String line) throws IOException {
        if (log != null) {
            log.info(line);
        }
        if (out != null) {
            // The bytes use the platform default charset.
            out.write((line + "\n").getBytes()); // line break at the end of the record
        }
    }

    @Override
    public synchronized long generateReportEntries(ArchiveMetadataEntryHandler handler, BackupCiphers ciphers)
            throws IOException {
        long count = 0;
        if (null != handler) {
            handler.startResponse();
            IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
            restartIter:
            while (iter.hasNext()) {
                FileManifestEntry entry = iter.next();
                FMFReportEntry.FMFReportEntryBuilder fmfInfoBuilder = FMFReportEntry.newBuilder();
                if (entry == null) {
                    continue restartIter;
                }
                final ReportParams reportParams = handler.getReportParams();
                if (reportParams != null && reportParams.isIncludeAllVersions()) {
                    // The history is read by fileId, which resolves through the index.
                    FileHistory history = getFileHistory(entry.getFileId());
                    List<VersionData> versions = history.getAllVersionDatas();
                    // An entry with no versions adds nothing to the report or the count.
                    if (!LangUtils.hasElements(versions)) {
                        continue restartIter;
                    }
                    // First, populate the base info and then get on to the versions
                    entry.populateReportEntry(fmfInfoBuilder, ciphers);
                    for (VersionData version : versions) {
                        entry.populateReportEntry(fmfInfoBuilder, ciphers, version);
                        final FMFReportEntry thisEntry = fmfInfoBuilder.build();
                        count++;
                        // When the handler returns false, the whole iteration stops, not just this
                        // entry's version loop.
                        if (!handler.handleManifestEntry(thisEntry)) {
                            break restartIter;
                        }
                    }
                    // Done with versions
                } else {
                    entry.populateReportEntry(fmfInfoBuilder, ciphers);
                    final FMFReportEntry thisEntry = fmfInfoBuilder.build();
                    count++;
                    if (!handler.handleManifestEntry(thisEntry)) {
                        break;
                    }
                }
            }
            // When we've got everything, clean up
            handler.finishResponse();
        }
        return count;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> REPAIR METHODS
    // ______________________________________________________________________________
    //
    @Override
    public final synchronized boolean repair(Control control) throws IOException {
        return repair(control, null);
    }

    @Override
    public final synchronized boolean repair(Control control, BackupCiphers ciphers) throws IOException {
        super.checkOpen();
        Stopwatch st = new Stopwatch();
        long dataSize = getDataSize();
        DecimalFormat per = new DecimalFormat("0.0%");

        log.info(msgR("Start repairing FMF...dataSize=" + dataSize));
        // Indexes are cleared before the scan, and buildIndexes at the end rebuilds them after the
        // placeholders are written.
        clearIndexes();

        int count = 0;
        int corruptedCount = 0;
        try {
            long entryPos = 0;
            while (entryPos < dataSize) {
                if (control != null) {
                    control.check();
                }
                count++;
                FixedPortion fixed = new FixedPortion(entryPos, getFixedByteBufferAtPosition(entryPos));
                try {
                    validateEntry(fixed, false, ciphers);
                    short pathLen = fixed.encPathLen;
                    if (count % 100000 == 0 && count > 0) {
                        log.info(msgR(
                                "... repairing FMF count=" + count + ", corruptedCount=" + corruptedCount + ", pos: " +
                                entryPos + "/" + dataSize + " (" +
                                per.format(MathUtils.getRatio(entryPos, dataSize)) + ")"));
                    }

                    entryPos += FIXED_PORTION_SIZE + pathLen;
                } catch (CorruptFileManifestException e) {
                    log.warn(msgR("... repairing; corrupted entry - corruptedCount=" + corruptedCount +
                                  ", fixed=" + fixed + ", " + e));
                    // The handler is notified only once per repair, on the first corrupt record.
                    if (++corruptedCount == 1) {
                        corrupted();
                    }

                    boolean offTrack = true;
                    // start looking for good entry
                    entryPos += FIXED_PORTION_SIZE;
                    long offTrackCount = 0;
                    // The scan only resumes while a whole fixed portion still fits before the end
                    // of the data; if no valid entry is found, the bad entry and everything after
                    // it are truncated below.
                    while (offTrack && (entryPos + FIXED_PORTION_SIZE) < dataSize) {
                        try {
                            FixedPortion tmpFixed = new FixedPortion(entryPos, getFixedByteBufferAtPosition(entryPos));
                            // Repair mode skips the warning text for each position tried during
                            // the byte-by-byte search.
                            validateEntry(tmpFixed, true, ciphers);

                            // The gap is the bytes between the end of the corrupt entry's fixed
                            // portion and the next valid entry. For example, a corrupt entry at 0
                            // and a valid one found at 200 give 200 - (0 + 88) = 112 bytes, which
                            // a single removed entry can cover.
                            long variableLen = entryPos - (fixed.entryPosition + FIXED_PORTION_SIZE);
                            int numEntriesInGap = 0;
                            // the path length of an entry is limited to MAX_ENC_PATH_LEN, so a larger gap
                            // has to be filled with several removed entries
                            if (variableLen <= ValidFields.MAX_ENC_PATH_LEN) {
                                short pathLen = (short) variableLen;
                                removeCorrupted(fixed.entryPosition, pathLen);
                                numEntriesInGap++;
                            } else {
                                // A gap above MAX_ENC_PATH_LEN is covered by a chain of removed
                                // placeholder entries. Each placeholder after the first uses 88
                                // bytes of the gap for its own fixed portion, and their lengths
                                // must add up exactly to the start of the valid entry.
                                long tmpPosition = fixed.entryPosition;

                                long gap = variableLen;
                                while (gap > 0) {
                                    short pathLen;

                                    // the fixed portion of the first entry is already excluded from the gap;
                                    // every later entry needs its own fixed portion
                                    if (gap != variableLen) {
                                        gap = gap - FIXED_PORTION_SIZE;
                                    }

                                    if (gap <= ValidFields.MAX_ENC_PATH_LEN) {
                                        pathLen = (short) gap;
                                    } else {
                                        // make this entry smaller if the remainder could not hold
                                        // the fixed portion of the next entry
                                        pathLen = ValidFields.MAX_ENC_PATH_LEN;

                                        // If fewer than FIXED_PORTION_SIZE bytes would remain, the
                                        // next placeholder could not fit its fixed portion, so
                                        // this one is made shorter. For example, rem = 40 shrinks
                                        // pathLen by 48, which leaves 88 bytes for the next one.
                                        long rem = gap - (long) pathLen;
                                        if ((rem) < FIXED_PORTION_SIZE) {
                                            pathLen -= (short) (FIXED_PORTION_SIZE - rem);
                                        }
                                    }
                                    gap -= pathLen;
                                    removeCorrupted(tmpPosition, pathLen);
                                    numEntriesInGap++;
                                    tmpPosition += FIXED_PORTION_SIZE + pathLen;
                                }
                            }

                            // SUCCESS!  We are back on track
                            log.warn(msgR("... repairing; on track - variableLen=" + variableLen +
                                          ", numEntriesInGap=" + numEntriesInGap + ", tmpFixed=" + tmpFixed));
                            offTrack = false;
                        } catch (CorruptFileManifestException c) {
                            // byte by byte to find a good one!!!
                            entryPos += 1;
                            offTrackCount += 1;
                            if (offTrackCount % 1048576 == 0 && offTrackCount > 0) {
                                log.warn(msgR("... repairing; off track - offTrackCount=" + offTrackCount +
                                        ", entryPos=" + entryPos));
                            }
                        }
                    }

                    if (offTrack) {
                        log.warn(msgR("Still off track, truncating at bad entry - " + fixed));
                        truncate(fixed.entryPosition);
                        break;
                    }
                }
            }
            buildIndexes(control);
            log.info(msgR("Done repairing FMF! time(ms)=" + st.stop() + ", count=" + count + ", corruptedCount=" +
                          corruptedCount));
            // The return value is true when at least one record needed repair.
            return corruptedCount > 0;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new FileManifestRuntimeException(
                    "FMF-ERROR: Unexpected Exception reparing FMF Indexes! " + this + ", " + e, e);
        }
    }

    /**
     * Writes a removed placeholder entry at position covering pathLen bytes of path structure.
     */
    private void removeCorrupted(long position, short pathLen) throws IOException {
        ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);

        // Type 1 is used for both the record type and the version type. This makes the placeholder
        // pass typesMatch and validType during later validation.
        byte fileType = 1;

        fixedBuf.position(TYPE_POS);
        fixedBuf.put(fileType);

        // version timestamp
        fixedBuf.position(LATEST_VERSION_POS);
        // The current time falls inside the valid timestamp range, so the removed branch of
        // validation accepts the placeholder.
        fixedBuf.putLong(System.currentTimeMillis());

        // version file type, the last byte of the version
        fixedBuf.position(LATEST_VERSION_POS + VERSION_SIZE - TYPE_SIZE);
        fixedBuf.put(fileType);

        // path structure length
        fixedBuf.position(PATH_LEN_POS);
        fixedBuf.putShort(pathLen);

        // Unset fields stay zero, including the fileId. remove() then marks the history position
        // as -1.
        remove(fixedBuf, position);
    }

    private String msgR(String s) {
        return "REPAIR:FMF: " + s + "; " + this;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> BUILD INDEXES & READ
    // ______________________________________________________________________________
    //
    @SuppressWarnings("synthetic-access")
    private void buildIndexes() throws IOException {
        buildIndexes(null);
    }

    @SuppressWarnings("synthetic-access")
    private final synchronized void buildIndexes(Control control) throws IOException {
        // The build runs only when reindex is set and indexes are enabled. Every lookup calls this
        // first, so after clearIndexes the next read pays for a full scan of the data file.
        if (reindex && !indexesDisabled) {
            super.checkOpen();
            Stopwatch st = new Stopwatch();
            long dataSize = getDataSize();
            short pathLen;

            FMFStats stats = new FMFStats();
            DecimalFormat per = new DecimalFormat("0.0%");

            log.info("Start building FMF Indexes...dataSize=" + dataSize + ", " + this);
            clearIndexes();

            long entryPos = 0;
            try {
                while (entryPos < dataSize) {
                    if (control != null) {
                        control.check();
                    }

                    stats.numEntries++;
                    FixedPortion fixed = getFixedPortionOfBackupFileAtPosition(entryPos);
                    FileId fileId = fixed.fileId;
                    FileId parentFileId = fixed.parentFileId;
                    pathLen = fixed.encPathLen;

                    // Check for duplicates if this entry is not removed
                    if (!fixed.isRemoved()) {
                        // The index is built in file order, so an existing hit is always an
                        // earlier record. The older duplicate is removed and the later record wins
                        // the index slot.
                        long existingPosition = fileIdIndex.getPosition(fileId);
                        if (existingPosition > -1) {
                            ByteBuffer existingBuf = getFixedByteBufferAtPosition(existingPosition);
                            FileId existingFileId = new FileId(MD5Value.getMD5Bytes(existingBuf));
                            // Found a duplicate...get rid of old one if fileIds match
                            if (fileId.equals(existingFileId)) {
                                log.info("building FMF indexes: DUPLICATE found for fileId=" + fileId +
                                         ". Removing existing entry at existingPosition=" + existingPosition);
                                removeDuplicate(existingBuf, existingPosition);
                            } else {
                                // Corrupt file manifest!
                                FileManifestRuntimeException d =
                                        new FileManifestRuntimeException("FMF-ERROR: DUPLICATE DETECTED but file ids DO NOT MATCH!! - " +
                                                                         "fileId=" + fileId + ", existingFileId=" +
                                                                         existingFileId + ", existingPosition=" +
                                                                         existingPosition + ", " + this);
                                log.warn(d.getMessage(), d);
                            }
                        } else {
                            // Duplicates are not counted here, because the older record stops
                            // counting as saved once it is removed.
                            stats.numSavedFiles++;
                        }
                    }

                    // Entries whose fileId was overwritten with REMOVED_FILE_ID by removeDuplicate
                    // are left out of both indexes. Entries removed only through their history
                    // pointer are still indexed.
                    if (!isRemoved(fileId)) {
                        // add new index for this entry
                        fileIdIndex.set(fileId, entryPos);
                        addParentChildIndex(fileId, parentFileId);
                    }

                    if (stats.numEntries % 100000 == 0 && stats.numEntries > 0) {
                        log.info("... building FMF indexes " + stats + ", pos: " + entryPos + "/" + dataSize + " (" +
                                 per.format(MathUtils.getRatio(entryPos, dataSize)) + ")" + "; " + getPath());
                    }
                    entryPos += FIXED_PORTION_SIZE + pathLen;
                }

                // This is cleared only after a full pass. On an exception, reindex stays set, so
                // the next read tries the build again.
                reindex = false;
                statsFile.setStats(stats.numSavedFiles, stats.numEntries);
                log.info("Done building FMF Indexes! time(ms)=" + st.stop() + ", " + stats + ", " + this);
            } catch (IOException e) {
                clearIndexes();
                throw e;
            } catch (Exception e) {
                corrupted();
                throw new FileManifestRuntimeException(
                        "FMF-ERROR: Unexpected Exception building FMF Indexes!  FMF CORRUPTED! " + this + ", " + e, e);
            }
        }
    }

    /**
     * @param fileId       of child
     * @param parentFileId of parent
     */
    private final void addParentChildIndex(FileId fileId, FileId parentFileId) throws IOException {
        // set key for first child == FIRST_FILE_ID
        ByteArray parentFirst = new ByteArray(parentFileId, FIRST_FILE_ID);
        // Every parent keeps a (parent, FIRST_FILE_ID) sentinel key. getChildrenFileIds checks for
        // this key to tell whether the parent has any children, and uses it as the starting point
        // for nextKey.
        if (!parentChildIndex.containsKey(parentFirst)) {
            parentChildIndex.set(parentFirst, 0);
        }
        ByteArray parentChild = new ByteArray(parentFileId, fileId);
        parentChildIndex.set(parentChild, 0);
    }

    /**
     * Check fileId
     */
    @Deprecated
    private static boolean isRemoved(FileId fileId) {
        return REMOVED_FILE_ID.equals(fileId);
    }


    /******************************************************************************/
    /*                            >> toString() << */
    /******************************************************************************/
    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FileManifest[");
        b.append(super.toString());
        b.append(", historyDataFile=").append(historyDataFile);
        b.append(", indexingTodoList=").append(indexingTodoList);
        b.append(", stats=").append(statsFile.getStats());
        b.append("]");
        return b.toString();
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FileHistoryPointer < STRUCTURE
    // ______________________________________________________________________________
    //
    /**
     * <p>Contains the fileId, fileHistoryPosition and fileHistorySize values.</p>
     */
    public static final class FileHistoryPointer {
        private final FileId fileId;
        private long fhPosition = NO_FILE_HISTORY_POS;
        private final int fhLength;

        public FileHistoryPointer(FileId fileId) {
            this.fileId = fileId;
            fhLength = 0;
        }

        public FileHistoryPointer(FileId fileId, long fhPosition, int fhLength) {
            this.fileId = fileId;
            this.fhPosition = fhPosition;
            this.fhLength = fhLength;
        }

        public final FileId getFileId() {
            return fileId;
        }

        public final boolean hasHistory() {
            return fhPosition > NO_FILE_HISTORY_POS;
        }

        public final long getFhPosition() {
            return fhPosition;
        }

        public final int getFhLength() {
            return fhLength;
        }

        @Override
        public final String toString() {
            StringBuilder b = new StringBuilder();
            b.append("FHP[");
            b.append("fileId = ").append(fileId);
            b.append(", fhPosition = ").append(fhPosition);
            b.append(", fhLength = ").append(fhLength);
            b.append("]");
            return b.toString();
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FileIdIterator < CLASS << {non-static}
    // ______________________________________________________________________________
    //
    /**
     * <p>Iterates over the fileIds of the fileId index, synchronized on the FileManifest.</p>
     */
    public final class FileIdIterator implements IOIterator<FileId> {
        private final IOIterator<ByteArray> keyIter;

        private FileIdIterator(IOIterator<ByteArray> keyIter) {
            this.keyIter = keyIter;
        }

        /**
         * Returns true if there is another key in the index
         */
        @Override
        public final boolean hasNext()
                throws IOException {
            synchronized (FileManifest.this) {
                return keyIter.hasNext();
            }
        }

        /**
         * @return the next fileId
         * @throws IOException if an error occurred fetching the next key
         */
        @Override
        public final FileId next() throws IOException {
            synchronized (FileManifest.this) {
                ByteArray key = keyIter.next();
                return new FileId(key.array());
            }
        }

        /**
         * Not Supported!
         */
        @Override
        public final void remove() throws IOException {
            throw new UnsupportedOperationException("FileIdIterator.remove() is NOT supported! " + FileManifest.this);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FileManifestEntryIterator < CLASS << {non-static}
    // ______________________________________________________________________________
    //
    /**
     * <p>Iterates over the entries of the data file, synchronized on the FileManifest.</p>
     */
    public final class FileManifestEntryIterator implements IOIterator<FileManifestEntry> {
        private boolean includeRemoved;
        private long position;
        private FileManifestEntry entry;

        private FileManifestEntryIterator(boolean includeRemoved) {
            this.includeRemoved = includeRemoved;
        }

        /**
         * Reads ahead to the next entry (skipping removed ones unless included) and returns true if one was found
         */
        @Override
        public final boolean hasNext()
                throws IOException {
            synchronized (FileManifest.this) {
                entry = null;
                try {
                    // The limit is checked on every step, so entries added during iteration are
                    // seen, and a truncate ends the iteration.
                    while (entry == null && position < getDataSize()) {
                        entry = getEntryAtPosition(position);
                        // The position moves forward before the removed check, so skipped entries
                        // are never read again.
                        position = entry.getNextEntryPosition();
                        if (!includeRemoved && entry.isRemoved()) {
                            entry = null; // skip removed entry
                        }
                    }
                } catch (IOException e) {
                    entry = null;
                    throw e;
                }
                return entry != null;
            }
        }

        /**
         * @return the entry found by the last call to hasNext(), or null if none
         */
        @Override
        public final FileManifestEntry next() {
            synchronized (FileManifest.this) {
                return entry;
            }
        }

        /**
         * Also Not Supported!
         */
        @Override
        public final void remove() {
            throw new UnsupportedOperationException("FileManifestEntryIterator.remove() is NOT supported! " +
                                                    FileManifest.this);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FIXED PORTION < STRUCTURE << {static}
    // ______________________________________________________________________________
    //
    /**
     * <p>This is only really used to read data out of the file</p>
     */
    private static final class FixedPortion
            implements Serializable {
        private static final long serialVersionUID = 7894020576779233653L;

        private final long entryPosition;
        private final FileId fileId;
        private final FileId parentFileId;
        private final byte fileType;
        private final Version version;
        private final long fhPosition;
        private final int fhLength;
        private final short encPathLen;

        /**
         * This consumes the bytes in the given buffer.
         *
         * @param fixedBuf buffer containing fixed portion
         */
        private FixedPortion(long entryPosition, ByteBuffer fixedBuf) {
            this.entryPosition = entryPosition;

            // The reads must follow the on-disk order: fileId, parentFileId, type, version,
            // fhPosition, fhLength, path length.
            fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            fileType = fixedBuf.get();
            version = new Version(fixedBuf);
            fhPosition = fixedBuf.getLong();
            fhLength = fixedBuf.getInt();
            encPathLen = fixedBuf.getShort();
        }

        public boolean isRemoved() {
            // Any position at or below -1 counts as removed.
            return fhPosition <= NO_FILE_HISTORY_POS;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("FixedPortion[");
            buffer.append("entryPosition = ").append(entryPosition);
            buffer.append(", fileId = ").append(fileId);
            buffer.append(", parentFileId = ").append(parentFileId);
            buffer.append(", fileType = ").append(fileType);
            buffer.append(", version = ").append(version);
            buffer.append(", fhPosition = ").append(fhPosition);
            buffer.append(", fhLength = ").append(fhLength);
            buffer.append(", encPathLen = ").append(encPathLen);
            buffer.append("]");
            return buffer.toString();
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FileManifestEntry < STRUCTURE
    // ______________________________________________________________________________
    //
    /**
     * <p>
     * An entry of the manifest: its position, secure file version, file history pointer and the length of
     * its encrypted path structure.
     * </p>
     */
    public static final class FileManifestEntry {
        private long position;
        private SecureFileVersion secureFileVersion;
        private FileHistoryPointer fileHistoryPointer;
        private final short variablePathStructureLength;

        private boolean removeOldRecord;

        /**
         * Construct custom instance with all field values
         *
         * @param position
         * @param secureFileVersion
         * @param fileHistoryPointer
         * @param variablePathStructureLength
         */
        public FileManifestEntry(long position, SecureFileVersion secureFileVersion,
                                 FileHistoryPointer fileHistoryPointer, short variablePathStructureLength) {
            this.position = position;
            this.secureFileVersion = secureFileVersion;
            this.fileHistoryPointer = fileHistoryPointer;
            this.variablePathStructureLength = variablePathStructureLength;
        }

        public final FileId getFileId() {
            return secureFileVersion.getFileId();
        }

        public final boolean isRemoved() {
            return !fileHistoryPointer.hasHistory();
        }

        public final long getPosition() {
            return position;
        }

        public void setNewPosition(long position) {
            this.position = position;
            removeOldRecord = true;
        }

        public final long getNextEntryPosition() {
            return position + FIXED_PORTION_SIZE + getVariablePathStructureLength();
        }

        public final SecureFileVersion getSecureFileVersion() {
            return secureFileVersion;
        }

        public short getVariablePathStructureLength() {
            return variablePathStructureLength;
        }

        public final FileHistoryPointer getFileHistoryPointer() {
            return fileHistoryPointer;
        }

        public boolean isRemoveOldRecord() {
            return removeOldRecord;
        }

        public void toChecksumByteBuffer(ByteBuffer buf, boolean includeEncPathTypeStruct) {
            toByteBuffer(buf, false, includeEncPathTypeStruct);
        }

        public void toEntryByteBuffer(ByteBuffer buf) {
            toByteBuffer(buf, true, true);
        }

        private void toByteBuffer(ByteBuffer buf, boolean entry, boolean includeEncPathTypeStruct) {
            SecureBackupFile backupFile = secureFileVersion.getBackupFile();
            Version version = secureFileVersion.getVersion();
            FileId fileId = backupFile.getFileId();
            FileId parentFileId = backupFile.getParentFileId();

            // The checksum can cover just the path bytes, while the stored record always includes
            // the full type-and-path structure.
            byte[] encPathStructure =
                    includeEncPathTypeStruct ? backupFile.getEncPathTypeStructure() : backupFile.getEncPathBytes();

            buf.clear();
            buf.put(fileId.array());
            buf.put(parentFileId.array());
            buf.put(backupFile.getFileType());

            // write version
            version.toVersionBytes(buf);

            // Only stored records include the 12 history pointer bytes, so a checksum buffer is 12
            // bytes shorter than the record.
            if (entry) {
                assert (isRemoved() || !fileId.equals(parentFileId));
                buf.putLong(fileHistoryPointer.getFhPosition());
                buf.putInt(fileHistoryPointer.getFhLength());
            }

            // write path bytes
            buf.putShort((short) encPathStructure.length);
            buf.put(encPathStructure);
            buf.flip();
        }

        @Override
        public final String toString() {
            StringBuilder b;
            b = new StringBuilder();
            b.append("FileManifestRecord[");
            b.append("position = ").append(position);
            if (isRemoved()) {
                b.append(", REMOVED");
            }
            b.append(", secureFileVersion = ").append(secureFileVersion);
            b.append(", fileHistoryPointer = ").append(fileHistoryPointer);
            b.append(", variablePathStructureLength = ").append(variablePathStructureLength);
            b.append(", requiresNewRecord = ").append(removeOldRecord);
            b.append("]");
            return b.toString();
        }

        public final String toFMFRecordString(BackupCiphers ciphers) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(secureFileVersion.toFMFRecordString(ciphers));
            buffer.append(",").append(fileHistoryPointer.fhPosition);
            buffer.append(",").append(fileHistoryPointer.fhLength);
            return buffer.toString();
        }

        /**
         * Populate the report entry from the secure file version and the file history pointer.
         *
         * @param info builder to populate
         */
        public final void populateReportEntry(FMFReportEntry.FMFReportEntryBuilder info,
                                              BackupCiphers ciphers) {
            secureFileVersion.populateReportEntry(info, ciphers);
            info.setFhPosition(fileHistoryPointer.fhPosition);
            info.setFhLen(fileHistoryPointer.fhLength);
        }

        /**
         * Populate the report entry from the given version and the file history pointer.
         *
         * @param info    builder to populate
         * @param version Version instance that will be used to populate the version fields.
         */
        public final void populateReportEntry(FMFReportEntry.FMFReportEntryBuilder info,
                                              BackupCiphers ciphers, Version version) {
            version.populateReportEntry(info);
            info.setFhPosition(fileHistoryPointer.fhPosition);
            info.setFhLen(fileHistoryPointer.fhLength);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> IFileManifestHandler < INTERFACE << [ observer pattern ]
    // ______________________________________________________________________________
    //
    /**
     * <p>Receives notifications about changes of the file manifest</p>
     */
    interface IFileManifestHandler {

        void fileManifestCleared();

        void fileManifestEntryRemoved(FileId fileId);

        /**
         * Called when the file manifest was found to be corrupted.
         */
        void fileManifestCorrupted();
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> CorruptFileManifestException < EXCEPTION
    // ______________________________________________________________________________
    //
    /**
     * <p>Simple exception for when an entry is returned as corrupt</p>
     */
    public static final class CorruptFileManifestException
            extends IOException {
        private static final long serialVersionUID = -3036429895662922452L;

        private final FixedPortion fixedPortion;

        public CorruptFileManifestException(String message, FixedPortion fixedPortion) {
            super(message);
            this.fixedPortion = fixedPortion;
        }

        public FixedPortion getFixedPortion() {
            return fixedPortion;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FileManifestEntryRemovedException < EXCEPTION
    // ______________________________________________________________________________
    //
    /**
     * <p>Simple exception for when an entry is requested and that entry has been
     * removed because it is corrupt.</p>
     */
    public static final class FileManifestEntryRemovedException
            extends IOException {
        private static final long serialVersionUID = 8443155858820269618L;

        public FileManifestEntryRemovedException(String s, Throwable cause) {
            super(s);
            super.initCause(cause);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> InvalidFileIdException < EXCEPTION
    // ______________________________________________________________________________
    //
    /**
     * <p>Exception for errors in fileIds based on when they are queried by
     * methods.</p>
     */
    public static final class InvalidFileIdException
            extends Exception {
        private static final long serialVersionUID = -250183444946397985L;

        public InvalidFileIdException(String message) {
            super(message);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> MissingParentException < EXCEPTION
    // ______________________________________________________________________________
    //
    /**
     * <p>
     * Simple exception for when an expected parent entry does not exist.
     * </p>
     */
    public static final class MissingParentException
            extends Exception {
        private static final long serialVersionUID = -3215254016263504042L;
        private final FileId fileId;
        private final FileId childFileId;

        public MissingParentException(FileId fileId, FileId childFileId, String message) {
            super(message);
            this.fileId = fileId;
            this.childFileId = childFileId;
        }

        public FileId getFileId() {
            return fileId;
        }

        public FileId getChildFileId() {
            return childFileId;
        }
    }

    public static class FileManifestRuntimeException
            extends DebugRuntimeException {
        private static final long serialVersionUID = 2406006492954603264L;

        public FileManifestRuntimeException(String message, Throwable cause) {
            super(message, cause);
        }

        public FileManifestRuntimeException(String message) {
            super(message);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FMFStats < STRUCTURE
    // ______________________________________________________________________________
    //
    /**
     * Number of saved files and number of entries of the manifest
     */
    public final class FMFStats {
        public int numSavedFiles;
        public int numEntries;

        public void clear() {
            numSavedFiles = 0;
            numEntries = 0;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FMFStats[");
            buffer.append("numSavedFiles = ").append(numSavedFiles);
            buffer.append(", numEntries = ").append(numEntries);
            buffer.append("]");
            return buffer.toString();
        }

    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FMFStatsFile < CLASS
    // ______________________________________________________________________________
    //
    private final class FMFStatsFile
            extends DataFile {
        private final FMFStats stats = new FMFStats();
        private final ByteBuffer statsBuffer = ByteBuffer.allocate(8);

        private FMFStatsFile(String path) {
            super(path);
        }

        @Override
        public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
            IDataFile dataFile = super.open();
            loadStats();
            return dataFile;
        }

        @Override
        public synchronized void clear() throws IOException {
            super.clear();
            stats.clear();
        }

        @Override
        public boolean delete() {
            stats.clear();
            return super.delete();
        }

        public FMFStats getStats() {
            return stats;
        }

        private final void setStats(int numSaved, int numEntries) throws IOException {
            stats.numSavedFiles = numSaved;
            stats.numEntries = numEntries;
            saveStats();
        }

        private final void adjustStats(int numSavedAdj, int numEntriesAdj) throws IOException {
            stats.numSavedFiles += numSavedAdj;
            stats.numEntries += numEntriesAdj;
            saveStats();
        }

        private final void loadStats() throws IOException {
            statsBuffer.clear();
            super.get(statsBuffer, 0);
            statsBuffer.flip();
            // load saved files and/or entries regardless if we cant fill it
            if (statsBuffer.remaining() >= 4) {
                stats.numSavedFiles = statsBuffer.getInt();
            }
            if (statsBuffer.remaining() >= 4) {
                stats.numEntries = statsBuffer.getInt();
            }
        }

        private final void saveStats() throws IOException {
            statsBuffer.clear();
            statsBuffer.putInt(stats.numSavedFiles);
            statsBuffer.putInt(stats.numEntries);
            statsBuffer.flip();

            super.write(statsBuffer, 0);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> CompactFileManifestNowRule < STRATEGY << [ compact now strategy ]
    // ______________________________________________________________________________
    //
    /**
     * strategy for always compacting FMF
     */
    public static class CompactFileManifestNowRule
            implements CompactFileManifestRule {
        @Override
        public boolean shouldCompact(IFileManifest fileManifest)
                throws IOException {
            return true;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> CompactFileManifestScrapPercentRule < STRATEGY
    // ______________________________________________________________________________
    //
    /**
     * <p>
     * Strategy configured with a scrapAllowed percentage; it currently always compacts.
     * </p>
     */
    public static class CompactFileManifestScrapPercentRule
            implements CompactFileManifestRule {
        private double percentScrapAllowed;

        public CompactFileManifestScrapPercentRule(double percentScrapAllowed) {
            this.percentScrapAllowed = percentScrapAllowed;
        }

        @Override
        public boolean shouldCompact(IFileManifest fileManifest)
                throws IOException {
            return true;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(getClass().getSimpleName()).append("[ ");
            buffer.append(", percentScrapAllowed = ").append(percentScrapAllowed);
            buffer.append("]");
            return buffer.toString();
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> FMFEntryBuffer < STRUCTURE
    // ______________________________________________________________________________
    //
    /**
     * Reusable structure that stores the write buffer used to write FMF entries
     */
    public static final class FMFEntryBuffer {
        /**
         * Initial room for the fixed portion plus 2048 bytes of path structure; grown when an entry needs more
         */
        private ByteBuffer writeBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE + 2048);

        public ByteBuffer getWriteBuf(FileManifestEntry entry) {
            int variableLen = entry.getSecureFileVersion().getBackupFile().getEncPathTypeStructureLength();

            int lenNeeded = FIXED_PORTION_SIZE + variableLen;
            // The buffer only grows and is never shrunk, so later small entries reuse the large
            // buffer.
            if (lenNeeded > writeBuf.capacity()) {
                writeBuf = ByteBuffer.allocate(lenNeeded);
            }
            return writeBuf;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // >> CompactFileManifestRule < INTERFACE
    // ______________________________________________________________________________
    //
    public interface CompactFileManifestRule {
        /**
         * Determines if the file manifest should be compacted based whatever criteria the implementer wants to use.
         *
         * @throws IOException if there is a problem getting statistics for the file manifest to base the decision on
         */
        public boolean shouldCompact(IFileManifest fileManifest) throws IOException;
    }

    public interface ValidFields {
        static final long MIN_BACKUP_TIMESTAMP = 315554400000L; // Jan 1 1980
        static final long MAX_TIMESTAMP = 7258140000000L; // Jan 1 2200
        /**
         * Maximum source length, 2^50 bytes
         */
        static final long MAX_SOURCE_LEN = 1125899906842624L;

        // fileHistoryPosition > -1 (where -1 is a removed record)
        // 10 * 2^40 bytes
        static final long MAX_FH_POS = 10995116277760L;
        /**
         * fhLength is a 32-bit int, so any non-negative value passes the upper bound.
         */
        static final int MAX_FH_LEN = Integer.MAX_VALUE;

        // encPathLen cannot exceed 2^15 - 1 bytes
        static final short MAX_ENC_PATH_LEN = Short.MAX_VALUE;
    }
}
