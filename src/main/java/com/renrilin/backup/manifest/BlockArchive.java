package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.maintenance.IBaseArchiveMaintenanceJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The purpose of this class is to wrap the BlockManifest and BlockDataFile in
 * one class. This should always provide the safest route to both objects making
 * sure they're dealt with together.
 */
public final class BlockArchive implements IBlockSilo, IVerifiableBlockManifest {

    /**
     * Every operation goes through this pair so the manifest (cpbmf) and the data file (cpbdf)
     * always live in the same parent directory and are opened, closed, cleared and deleted
     * together.
     */
    private static final Logger log = LoggerFactory.getLogger(BlockArchive.class);
    private final DestinationBlockManifest blockManifest;
    private final BlockDataFile blockDataFile;

    private final File parentPath;

    public BlockArchive(String parentPath, long initialBlockNumber) {
        this.blockManifest = new DestinationBlockManifest(getBlockManifestPath(parentPath), initialBlockNumber);
        this.blockDataFile = new BlockDataFile(getBlockDataFilePath(parentPath));
        this.parentPath = new File(parentPath);
    }

    private static String getBlockManifestPath(String parentPath) {
        return parentPath + "/" + "cpbmf";
    }

    private static String getBlockDataFilePath(String parentPath) {
        return parentPath + "/" + "cpbdf";
    }

    @Override
    public final void setModifiedHandler(IBlockManifestHandler handler) {
        blockManifest.setModifiedHandler(handler);
    }

    /**
     * Opens all sub-files
     *
     * @throws IOException
     */
    @Override
    public final IDataFile open() throws IOException {
        // The manifest is opened first and is the handle returned to the caller; if opening the
        // data file throws, the manifest is left open.
        DataFile.open(blockManifest);
        DataFile.open(blockDataFile);
        return blockManifest;
    }

    /**
     * This closes all the streams of the sub-files
     */
    @Override
    public final void close() {
        // Both files are closed in the same order they were opened.
        DataFile.close(blockManifest);
        DataFile.close(blockDataFile);
    }

    /**
     * Clear everything
     * @throws IOException
     */
    @Override
    public final void clear() throws IOException {
        blockManifest.clear();
        blockDataFile.clear();
    }

    /**
     * Make sure all the streams are open. This is a wrapper method to simplify
     * the checks within all the operations (get & add are the big checks)
     * @throws DataFileClosedException - If the stream isn't open
     */
    @Override
    public void checkOpen() throws DataFileClosedException {
        blockManifest.checkOpen();
        blockDataFile.checkOpen();
    }

    /**
     * This removes all the sub files, and the parent path if it is left empty
     *
     * @return true if all files (and the parent path, when it was empty) were deleted
     */
    @Override
    public final boolean delete() {
        // The && short-circuits, so if the manifest cannot be deleted the data file is not
        // attempted and the result is false.
        boolean filesDeleted = blockManifest.delete() && blockDataFile.delete();
        // The parent directory is only removed when nothing else is left in it, so a shared parent
        // is never deleted; a failure here also makes the whole result false.
        if (FileUtility.isEmptyDirectory(parentPath)) {
            filesDeleted = parentPath.delete() && filesDeleted;
        }
        return filesDeleted;
    }

    /**
     * Checks to see if both sub files exists. This is a good safety check.
     */
    @Override
    public final boolean exists() {
        // Both files must be present; one file without the other does not count as an existing
        // archive.
        return blockManifest.exists() && blockDataFile.exists();
    }

    @Override
    public final File getPath() {
        return parentPath;
    }

    @Override
    public void reset() throws IOException {
        blockManifest.reset();
    }

    /**
     * Returns the combined length of the files.
     */
    @Override
    public final long length() {
        // This is the on-disk size of both files together, including headers and any dead space
        // compaction has not yet reclaimed.
        return blockManifest.getPath().length() + blockDataFile.getPath().length();
    }

    /**
     * Is the manifest file writable?
     */
    @Override
    public final boolean canWrite() {
        // Only the manifest is checked; the data file's write permission is not looked at.
        return blockManifest.getPath().canWrite();
    }

    /**
     * Removes a series of records that you can only remove from the end
     */
    @Override
    public final synchronized void truncateRecords(long numberToRemove) throws IOException {
        // Only the manifest is truncated; data file bytes for those records stay until a
        // compaction reclaims them.
        blockManifest.truncateRecords(numberToRemove);
    }

    /**
     * Removes all records and data after (note- not including) the supplied
     * blockNumber
     */
    @Override
    public final synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        blockManifest.truncateAfterBlockNumber(blockNumber);
    }

    /**
     * Return the length of the block data file without any updating of counts or anything.
     */
    public long getBlockDataFileLength() {
        return blockDataFile.length();
    }

    /**
     * Returns the total size of the data block content in the BDF.
     */
    public final synchronized long getBlockDataFileSize() {
        return blockDataFile.getContentsSize();
    }

    /**
     * This adds a new record in both files
     * @throws java.io.IOException
     */
    @Override
    public final synchronized long addBlockRecord(BlockRecord blockRecord) throws IOException {
        // The data is written to the data file before the record goes into the manifest, so a
        // failed data write never leaves a manifest record pointing at nothing. The record must
        // actually be a BackupData, or the cast throws ClassCastException.
        blockDataFile.addBackupData((BackupData) blockRecord);
        return blockManifest.addBlockRecord(blockRecord);
    }

    @Override
    public final synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        // Same order and same cast requirement as addBlockRecord.
        blockDataFile.addBackupData((BackupData) blockRecord);
        blockManifest.addExistingBlockRecord(blockRecord);
    }

    @Override
    public final synchronized boolean containsBlock(long blockNumber) throws IOException {
        return blockManifest.containsBlock(blockNumber);
    }

    /**
     * Generates the checksum for the manifest
     */
    @Override
    public final synchronized byte[] generateChecksum() throws IOException {
        return blockManifest.generateChecksum();
    }

    @Override
    public final synchronized void populateChecksum(MD5 md5) throws IOException {
        blockManifest.populateChecksum(md5);
    }

    /**
     * Dump the manifest to a backup
     * @param timestamp - A timestamp that will get appended
     * @throws IOException
     */
    @Override
    public final void dumpBMF(long timestamp) throws IOException {
        blockManifest.dumpBMF(timestamp);
    }

    /**
     * Dump the manifest to a backup
     * @param ext - An extension that will get appended
     * @throws IOException
     */
    @Override
    public final void dumpBMF(String ext) throws IOException {
        blockManifest.dumpBMF(ext);
    }

    /**
     * Dump the manifest header to an outputstream
     * @param log
     * @param out
     * @throws IOException
     */
    @Override
    public final void dumpHeader(Logger log, OutputStream out) throws IOException {
        blockManifest.dumpHeader(log, out);
    }

    @Override
    public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        return blockManifest.getBlockRecordIndex(blockNum);
    }

    @Override
    public synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        return getBackupBlock(blockNum);
    }

    @Override
    public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        return getBackupBlockForRecordNum(recordNum);
    }

    /**
     * This returns the record from the block manifest and converts it to a backup block for increased info
     *
     * @param blockNum - Block number to get
     * @return BackupBlock - Block or NULL if not found
     * @throws IOException
     */
    public final synchronized BackupBlock getBackupBlock(long blockNum) throws IOException {
        return getBackupBlock(blockNum, true);
    }

    /**
     * This returns the record from the block manifest and converts it to a backup block for increased info.
     *
     * @param blockNum - Block number to get
     * @param removeBadBlocks - Remove any bad blocks caught.
     * @return BackupBlock - Block or NULL if block record is not found or the block is bad
     * @throws IOException - Indicates a problem with the block
     */
    public final synchronized BackupBlock getBackupBlock(long blockNum, boolean removeBadBlocks) throws IOException {
        // A null record means the block number is not in the manifest, which is reported as null
        // just like a bad block.
        BlockRecord blockRecord = blockManifest.getBlockRecord(blockNum);
        if (blockRecord != null) {
            try {
                return blockDataFile.getBackupBlock(blockRecord);
            } catch (BadBlockException e) {
                if (removeBadBlocks) {
                    if (BadBlockException.log.isWarnEnabled()) {
                        DebugException d = new DebugException(
                                "getBackupBlock(): BadBlockException for " + blockRecord + ".  Removing block. " + e + ", "
                                        + this, e);
                        BadBlockException.log.warn(d.getMessage(), d);
                    }

                    // Removing the record means the next lookup of this block number returns null
                    // without touching the bad data again.
                    blockManifest.removeBlock(blockNum);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Return the backup block that matches the supplied record number.
     * If the block is bad a removed block will be returned.
     *
     * @param recordNum - Record number to get
     * @return BackupBlock - Actual block or a removed block
     * @throws IOException
     */
    public final synchronized BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
        // Unlike getBackupBlock there is no null check, so the record number must already be in
        // range in the manifest.
        BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum);
        try {
            return blockDataFile.getBackupBlock(blockRecord);
        } catch (BadBlockException e) {
            if (BadBlockException.log.isWarnEnabled()) {
                DebugException d = new DebugException(
                        "getBackupBlockForRecordNum(): BadBlockException for " + blockRecord + ".  Removing block. " + e
                                + ", " + this, e);
                BadBlockException.log.warn(d.getMessage(), d);
            }

            // remove the block (for next time).  Warning there is side effect on the recordNum indexes!
            blockManifest.removeBlockForRecordNumber(recordNum);

            // return a removed block
            return BackupBlock.newRemovedBlock(blockRecord.getBlockNumber());
        }
    }

    /**
     * Return the number of the last block.  Not record number.
     *
     * @throws IOException
     */
    @Override
    public final synchronized long getLastBlockNum() throws IOException {
        return blockManifest.getLastBlockNum();
    }

    /**
     * Returns the next block number to be used
     */
    @Override
    public final synchronized long getNextBlockNum() throws IOException {
        return blockManifest.getNextBlockNum();
    }

    @Override
    public final synchronized long getNumSlots() {
        return blockManifest.getNumSlots();
    }

    /**
     * How many records are in the manifest
     *
     * @return number of records
     */
    @Override
    public final synchronized long getNumRecords() {
        return blockManifest.getNumRecords();
    }

    /**
     * This takes a range of record numbers and returns the info of each block in it. The
     * following info is sent back per record.
     *
     * <b>Structure</b>
     * <pre>
     *       8 bytes = block number
     *       4 bytes = length of source block data
     *       4 bytes = source weak checksum
     *      16 bytes = source strong checksum
     *       1 byte  = block state
     *       1 byte  = block type
     *
     *      * 34
     * </pre>
     *
     * @param startRecordNum
     * @param numRecords
     * @return
     * @throws IOException
     */
    public final synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        // Each record takes 34 bytes: 8 + 4 + 4 + 16 + 1 + 1. For example, 10 records need 340
        // bytes. The strong checksum array must be exactly 16 bytes or the layout shifts, and a
        // larger array overflows the buffer.
        ByteBuffer buffer = ByteBuffer.allocate(34 * numRecords);
        // end is exclusive; startRecordNum 5 with numRecords 3 covers records 5, 6 and 7.
        long end = startRecordNum + numRecords;

        // this method will get either a removed block (to-go list) or the actual backup block
        for (long recordNum = startRecordNum; recordNum < end; recordNum++) {
            // A bad block is removed as it is read here, so a call can change the manifest while
            // it runs.
            BackupBlock bb = getBackupBlockForRecordNum(recordNum);
            buffer.putLong(bb.getBlockNumber());
            buffer.putInt(bb.getSourceLength());
            buffer.putInt(bb.getSourceWeakChecksum());
            buffer.put(bb.getSourceStrongChecksum().array());
            buffer.put(bb.getState());
            buffer.put(bb.getType());
        }

        return buffer.array();
    }

    /**
     * Return the total length of backup for this BlockArchive.
     * @return total number of bytes backed up.
     * @throws IOException - Failed due to some random i/o problem.
     */
    public final synchronized long getTotalBackupLength() throws IOException {
        long total = 0;
        // Removed records are skipped because their data is no longer counted as backed up.
        for (long recordNum = 0; recordNum < blockManifest.getNumRecords(); recordNum++) {
            BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum);
            if (!blockRecord.isRemoved()) {
                int backupLength = blockDataFile.getBackupLength(blockRecord);
                total += backupLength;
            }
        }

        return total;
    }

    @Override
    public long getNumberOfNonRemovedRecords() throws IOException {
        return blockManifest.getNumberOfNonRemovedRecords();
    }

    /**
     * Scan the blocks to determine how many are removed.
     * Also checks to see that the BDF position is in ascending (matching the block order)
     *
     * @return Compact info - Can be useful to see how much compaction needs to be computed but also if out of order is detected.
     */
    public final synchronized BlockArchiveCompactInfo getCompactInfo() throws IOException {
        Stopwatch st = new Stopwatch();
        // Starting at -1 means any real data file position, which is at least 0, passes the first
        // comparison.
        long lastBdfPosition = -1;
        long numNonRemoved = 0;
        int numToCompact = 0;

        long numRecords = blockManifest.getNumRecords();
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            BlockRecord block = blockManifest.getBlockRecordForRecordNum(recordNum);

            if (!block.isRemoved()) {
                numNonRemoved++;
            }

            // State -3 marks a block whose slot has already been compacted; counting it again
            // would make the archive look like it always needs compacting.
            if (block.isRemoved() && block.getState() != -3) {
                // Don't count reduction blocks because they always look like they need to be compacted.
                numToCompact++;
            }

            long bdfPosition = block.getBdfPosition();
            // Only check valid BDF position.  -1 equals no BDF position so don't compare that because the other block
            // will not have a -1.  Contiguous blocks in the manifest don't have to have contiguous block numbers but
            // they do have to have contiguous BDF positions.
            if (!block.isRemoved() && bdfPosition > -1) {
                // Possible scrapping of blocks, watch that BDF block numbers are in order.
                if (bdfPosition <= lastBdfPosition) {
                    // EPIC fail.
                    return new BlockArchiveCompactInfo(-1, 0, true);
                }
                lastBdfPosition = bdfPosition;
            }
        }
        log.info("Done getting compact info (and confirming BDF position sequence). - time(ms)=" + st.stop() +
                ", numRecords=" + numRecords + ", numNonRemoved=" + numNonRemoved + ", numToCompact=" + numToCompact
                + ", " + this);

        return new BlockArchiveCompactInfo(numNonRemoved, numToCompact, false);
    }

    /**
     * Removes a block from the block manifest
     * @param blockNumber Block to remove
     * @return true - Removed
     * @throws java.io.IOException When block write fails
     */
    @Override
    public final synchronized boolean removeBlock(long blockNumber) throws IOException {
        return blockManifest.removeBlock(blockNumber);
    }

    @Override
    public final synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        return blockManifest.removeBlockForRecordNumber(recordNumber);
    }

    /**
     * Verifies the integrity of the data files
     * @return the number of dirty records (to be removed) found
     * @throws IOException
     */
    @Override
    public final synchronized long verify(boolean deep, ProgressControl control) throws IOException {
        if (deep) {
            return BlockManifestVerify.verify(this, control);
        }
        return blockManifest.verify(false, control);
    }

    /**
     * Get backup data (content) by block number.  Return NULL if not found.
     * Will remove the bad/bogus block record and data from the archive if there is any.  Record won't be found.
     *
     * @param blockNumber - Block to get
     * @return BackupData - Can be null if the backup data could not be found
     * @throws IOException
     */
    public final synchronized BackupData getBackupData(long blockNumber) throws IOException {
        BlockRecord block = blockManifest.getBlockRecord(blockNumber);
        if (block != null) {
            try {
                return blockDataFile.getBackupData(block);
            } catch (BadBlockException e) {
                if (BadBlockException.log.isWarnEnabled()) {
                    DebugException d = new DebugException(
                            "getBackupData(): BadBlockException for " + block + ".  Removing block. " + e + ", " + this, e);
                    BadBlockException.log.warn(d.getMessage(), d);
                }

                // remove the block (for next time).  Warning there is side effect on the recordNum indexes!
                blockManifest.removeBlock(blockNumber);
            }
        }

        // could not be found
        return null;
    }

    /**
     * Like getBackupData but finds by record number.  If the data is bad a removed record will be returned.
     * Will remove the bad/bogus block record and data from the archive if there is any.
     *
     * @param recordNumber - Record number to find the data for
     * @return BackupData - Actual data or a removed record
     * @throws IOException
     */
    public final synchronized BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException {
        BlockRecord block = blockManifest.getBlockRecordForRecordNum(recordNumber);

        try {
            return blockDataFile.getBackupData(block);
        } catch (BadBlockException e) {
            if (BadBlockException.log.isWarnEnabled()) {
                DebugException d = new DebugException(
                        "getBackupDataForRecordNumber(): BadBlockException for " + block + ".  Removing block. " + e + ", "
                                + this, e);
                BadBlockException.log.warn(d.getMessage(), d);
            }

            // remove the block (for next time).  Warning there is side effect on the recordNum indexes!
            // do not have to change state, preserve original state
            blockManifest.removeBlockForRecordNumber(recordNumber);

            // return a removed block
            return BackupData.newRemovedBlock(block.getBlockNumber());
        }
    }

    /**
     * Compact the BlockDataFile
     *
     * @param compactRule - Specifies when to compact a block archive
     * @param validator - Used to validate each block by checksum
     * @param stats - Statistics of the compaction
     * @param control - Update progress
     * @throws java.io.IOException When operations fail
     */
    public final synchronized void compact(ICompactBlocksRule compactRule, IBlockValidator validator, CompactStats stats,
                                           ProgressControl control) throws IOException {
        // The rule may detect out-of-order blocks. In that case the only repair done is removing
        // mismatched records; no compaction happens in this call, because the sliding below
        // assumes positions rise in order.
        ShouldCompactResult shouldCompact = compactRule.shouldCompact(this, stats);
        if (shouldCompact.outOfOrderBlocksDetected) {
            log.info("COMPACT:: Found out of order blocks. Removing BlockRecords non-matching block numbers, {}", this);
            validateAndFixBlockOrder(validator, stats);
            return;
        }

        if (!shouldCompact.shouldCompact) {
            log.trace("COMPACT:: Should compact is false, skipping. compactRule=" + compactRule + ", " + this);
            // The remaining records are counted as done in one step so progress still reaches the
            // total when the scan is skipped.
            if (control instanceof IBaseArchiveMaintenanceJob.IStep4ProgressControl) {
                // at this point we should tell the control we are all done, no need to iterate over all the blocks
                ((IBaseArchiveMaintenanceJob.IStep4ProgressControl) control).adjustNumCompleted(getNumRecords());
            }
            return;
        }

        long originalDataSize = blockDataFile.getDataSize();
        long originalContentsSize = blockDataFile.getContentsSize();

        log.info("COMPACT:: START compactRule=" + compactRule + ", " + this);
        Stopwatch st = new Stopwatch();
        // Packing starts right after the header; endOfLast is the first free byte after the last
        // block that stays.
        long endOfLast = blockDataFile.getHeaderSize(); // first block data should be directly after the header

        long numRecords = getNumRecords();

        // numRecords is read once here. Removing bad blocks while reading goes through
        // removeBlockForRecordNumber and has to keep record numbering stable for this loop to stay
        // right.
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            control.increment();
            control.check();
            stats.appendNumBlocksCompleted(1);

            // Bad data comes back as a removed record instead of throwing, and then falls into the
            // state -3 branch below.
            BackupData block = getBackupDataForRecordNumber(recordNum);
            long bdfPosition = block.getBdfPosition();

            // Only check valid BDF position.
            if (!block.isRemoved() && bdfPosition > -1) {
                if (compactRule.isChecksumBlocks()) {
                    IBlockValidator.Result result = validateBlockChecksum(block, validator, stats, recordNum);
                    if (result != IBlockValidator.Result.OK) {
                        // A block that fails the checksum has already been removed; endOfLast is
                        // not moved forward, so its space gets reclaimed.
                        continue;
                    }
                }

                // per-block overhead in the BDF plus the block's data
                int spaceNeeded = 53 + block.getBackupLength();
                long hole = bdfPosition - endOfLast;

                // If there's enough space between the beginning of the block and
                // the last block we can append this one and be done with it.
                if (hole >= spaceNeeded) {
                    bdfPosition = endOfLast;
                    blockDataFile.storeBackupData(block, bdfPosition);
                    blockManifest.setBdfPositionForRecordNumber(recordNum, bdfPosition);
                }
                // When the gap is too small the block stays where it is, and packing carries on
                // from its end.
                endOfLast = bdfPosition + spaceNeeded;

            } else if (block.getState() != -3) {
                stats.appendNumBlocksCompacted(1);
                blockManifest.setStateForRecordNumber(recordNum, (byte) -3);
            }
        }

        // Everything after the last kept block is cut off; with no live blocks the data file
        // shrinks down to just its header.
        blockDataFile.truncate(endOfLast);
        long bytesRemoved = originalContentsSize - blockDataFile.getContentsSize();
        stats.appendBytesRemoved(bytesRemoved);

        log.info("COMPACT:: DONE time(ms)=" + st.stop() + ", bytesRemoved=" + bytesRemoved + "; BDF truncated to endOfLast="
                + endOfLast + ", originalDataSize=" + originalDataSize + ", originalContentsSize=" + originalContentsSize
                + ", stats=" + stats + ", " + this);
    }

    private void validateAndFixBlockOrder(IBlockValidator validator, CompactStats stats) throws IOException {
        long numRecords = getNumRecords();
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            BlockRecord rec = getBlockManifest().getBlockRecordForRecordNum(recordNum);
            // A negative data file position means no data exists for the record, so there is
            // nothing to check.
            if (rec.getBdfPosition() >= 0) {
                long blockNum = rec.getBlockNumber();
                boolean shouldRemoveBlock = false;
                try {
                    // The first long stored at a block's data file position is expected to be its
                    // block number; a different value means the record points at another block's
                    // data.
                    long bdfBlockNum = blockDataFile.getLong(rec.getBdfPosition());
                    if (blockNum != bdfBlockNum) {
                        log.debug("block number mismatch. blockNum={}, bdfBlockNum={}", blockNum, bdfBlockNum);
                        shouldRemoveBlock = true;
                    }
                } catch (BufferUnderflowException e) {
                    // for some reason there is no valid data there (maybe blockArchive has been truncated), remove.
                    log.warn("Caught BufferUnderflowException, removing block. recordBdfPosition={}, blockDataFile={}",
                            rec.getBdfPosition(), blockDataFile);
                    shouldRemoveBlock = true;
                }

                if (shouldRemoveBlock) {
                    // side effect on indexes!
                    // don't change state, just use the original state and wait for age off.
                    removeBlockForRecordNumber(recordNum);
                    stats.outOfOrderBlocksDetected();
                } else {
                    // Blocks that pass the block number check are still checksum-validated; a bad
                    // one is removed there.
                    BackupData block = getBackupData(blockNum);
                    validateBlockChecksum(block, validator, stats, recordNum);
                }
            }
        }
    }

    private IBlockValidator.Result validateBlockChecksum(BackupData block, IBlockValidator validator, CompactStats stats,
                                                long recordNum) throws IOException {
        IBlockValidator.Result result = validator.validate(block);
        if (result != IBlockValidator.Result.OK) {
            // Uh-oh, block is bad; remove before doing other operations on it
            log.warn("BLOCK INVALID! " + result + " Removing - block=" + block + ", " + this);

            // side effect on indexes!
            // don't change state, keep the original one
            removeBlockForRecordNumber(recordNum);
            stats.appendNumBlocksFailedChecksum(1);
        }
        return result;
    }

    @Override
    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
        blockManifest.markAsKeep(blockNumber, keepState);
    }

    @Override
    public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        return blockManifest.removeReductionBlocks(keepState, control);
    }

    @Override
    public final String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BlockArchive[");

        buffer.append("blockManifest = ").append(blockManifest);
        buffer.append(", blockDataFile = ").append(blockDataFile);

        buffer.append("]");

        return buffer.toString();
    }

    public static abstract class ACompactRule implements ICompactBlocksRule {

        /**
         * Checksum validation during compaction is on unless it is turned off.
         */
        private boolean checksumBlocks = true;

        @Override
        public boolean isChecksumBlocks() {
            return checksumBlocks;
        }

        public void setChecksumBlocks(boolean checksumBlocks) {
            this.checksumBlocks = checksumBlocks;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
            buffer.append("checksumBlocks = ").append(checksumBlocks);
            buffer.append("]");

            return buffer.toString();
        }
    }

    /**
     * A threshold of 0 compacts whenever at least one removed block is waiting to be compacted.
     */
    public static final class CompactBlocksNowRule extends BlockArchive.CompactBlocksPercentScrapRule {

        public CompactBlocksNowRule() {
            super(0);
        }
    }

    /**
     * Compact a BlockArchive when the amount of dead space in the block archive data file is above a threshold
     */
    public static class CompactBlocksPercentScrapRule extends ACompactRule {

        /**
         * Exact equality is used, so only precisely -1 forces a compact; any other negative value
         * still needs numToCompact > 0.
         */
        public static final double FORCE_COMPACT = -1;
        private double percentScrapAllowed;

        /**
         *
         * @param percentScrapAllowed -1 for force compact
         */
        public CompactBlocksPercentScrapRule(double percentScrapAllowed) {
            this.percentScrapAllowed = percentScrapAllowed;
        }

        @Override
        public ShouldCompactResult shouldCompact(BlockArchive blockArchive, CompactStats stats) throws IOException {
            long numRecords = blockArchive.getNumRecords();
            // If this is empty, don't compact, there should be at least something in there (the init record would be nice).
            if (numRecords > 0) {
                // looks like there's info, check it out, do we need to compact m'self?
                Stopwatch st = new Stopwatch();
                BlockArchiveCompactInfo compactInfo = blockArchive.getCompactInfo();
                // The out-of-order check runs before the force check, so a forced compact still
                // ends in repair only.
                if (compactInfo.getOutOfOrderDetected()) {
                    stats.outOfOrderBlocksDetected();
                    return new ShouldCompactResult(false, true);
                }

                if (percentScrapAllowed == FORCE_COMPACT) {
                    log.info("COMPACT:: RULE: FORCE_COMPACT, {}", blockArchive.getPath());
                    return new ShouldCompactResult(true, false);
                }

                long numToCompact = compactInfo.getNumToCompact();
                long numNonRemoved = compactInfo.getNumNonRemoved();
                double percentScrap = compactInfo.getPercentScrap();

                // Compaction needs both removed blocks waiting and a scrap ratio strictly above
                // the allowed value; at exactly the threshold nothing happens.
                boolean compact = (numToCompact > 0) && (percentScrap > percentScrapAllowed);
                if (!compact) {
                    stats.appendNumBlocksToCompact(numToCompact);
                }
                log.info("COMPACT:: RULE: time(ms)=" + st.stop() + ", compact=" + compact + ", percentScrap=" + percentScrap
                        + ", percentScrapAllowed=" + percentScrapAllowed + ", numRecords=" + numRecords + ", numNonRemoved="
                        + numNonRemoved + ", numToCompact=" + numToCompact + ", " + blockArchive.getPath());
                return new ShouldCompactResult(compact, false);
            } else {
                log.info("COMPACT:: RULE: No records, don't compact. " + blockArchive.getPath());
                return new ShouldCompactResult(false, false);
            }
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString());
            buffer.append(", percentScrapAllowed = ").append(percentScrapAllowed);
            // super.toString already closed its bracket, so this adds a second closing bracket.
            buffer.append("]");
            return buffer.toString();
        }

    }

    BlockManifest getBlockManifest() {
        return blockManifest;
    }

    public static class ShouldCompactResult {
        public boolean shouldCompact;
        public boolean outOfOrderBlocksDetected;

        public ShouldCompactResult(boolean shouldCompact, boolean outOfOrderBlocksDetected) {
            super();
            this.shouldCompact = shouldCompact;
            this.outOfOrderBlocksDetected = outOfOrderBlocksDetected;
        }
    }

    @Override
    public void resetNewBlockNumber() throws IOException {
        blockManifest.resetNewBlockNumber();
    }

    @Override
    public long getNewBlockNum() throws IOException {
        return blockManifest.getNewBlockNum();
    }
}
