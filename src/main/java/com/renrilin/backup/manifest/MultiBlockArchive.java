/*
 * Presents a set of block archive silos as one manifest by handing storage operations to a
 * ManifestSiloManager of BlockArchive objects. The static manifestSource tells that manager how to
 * create a silo for a path and block number, when a folder holds a usable silo, and how large one
 * is. Aggregate queries take a snapshot array of pointers from the manager and sum or merge the
 * per-silo results. Reads by record number map an overall record number to one silo and its local
 * record number. Several readers and compact synchronize on this instance.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.maintenance.IBaseArchiveMaintenanceJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.Control;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A MultiBlockArchive is a collection of BlockArchive objects that stores blocks in a series of files.
 * <p>
 * This is based on the ManifestSiloManager so this class is mainly just a wrapper.
 */
public final class MultiBlockArchive implements IMultiBlockManifest {
    private static final Logger log = LoggerFactory.getLogger(MultiBlockArchive.class);
    /**
     * Shared by every instance; it keeps no state and only supplies the silo rules passed to each
     * ManifestSiloManager.
     */
    private static final ManifestSiloManager.IManifestSource<BlockArchive> manifestSource = new ManifestSiloManager.IManifestSource<BlockArchive>() {

        @Override
        public BlockArchive newManifest(String path, long blockNumber) {
            return new BlockArchive(path, blockNumber);
        }

        @Override
        public boolean isFolderValid(File folder) {
            String path = folder.getPath();
            File bmfFile = new File(path + "/" + "cpbmf");
            File bdfFile = new File(path + "/" + "cpbdf");
            // If either file does not exist then we're not valid.
            return bmfFile.exists() && bdfFile.exists();
        }

        @Override
        public Long getManifestSize(BlockArchive blockManifest) throws IOException {
            // A silo's size is reported as its block data file size, not as its record count.
            return blockManifest.getBlockDataFileSize();
        }
    };
    private final ManifestSiloManager<BlockArchive> siloManager;

    public MultiBlockArchive(String manifestPath, long id) {
        // Each instance owns its own silo manager, built from the manifest path, the id and the
        // shared manifestSource.
        siloManager = new ManifestSiloManager<BlockArchive>(manifestPath, id, manifestSource);
    }

    /**
     * Package-private access to the manager for code in the same package.
     */
    ManifestSiloManager<BlockArchive> getSiloManager() {
        return siloManager;
    }

    public void setMaxBlockDataFileSize(long maxBlockDataFileSize) {
        siloManager.setMaxBlockDataFileSize(maxBlockDataFileSize);
    }

    /**
     * Sums getBlockDataFileLength over every silo in getCopyOfPointers. This differs from
     * getBlockDataFileSize, which sums getBlockDataFileSize over getOpenCopyOfPointers; with no
     * silos both return 0.
     */
    public long getBlockDataFileLength() {
        long length = 0;
        ManifestSiloManager<BlockArchive>.Pointer[] pointers = siloManager.getCopyOfPointers();

        for (int i = 0; i < pointers.length; i++) {
            ManifestSiloManager<BlockArchive>.Pointer pointer = pointers[i];
            length += pointer.blockManifest.getBlockDataFileLength();
        }
        return length;
    }

    public long getBlockDataFileSize() throws IOException {
        long dataSize = 0;
        ManifestSiloManager<BlockArchive>.Pointer[] pointers = siloManager.getOpenCopyOfPointers();

        for (int i = 0; i < pointers.length; i++) {
            ManifestSiloManager<BlockArchive>.Pointer pointer = pointers[i];
            dataSize += pointer.blockManifest.getBlockDataFileSize();
        }
        return dataSize;
    }

    /**
     * Finds the silo holding this block through getOpenPointer; when none does, the miss is logged
     * through logNullPointer and null is returned rather than thrown.
     */
    public synchronized BackupBlock getBackupBlock(long blockNumber) throws IOException {
        ManifestSiloManager<BlockArchive>.Pointer pointer = siloManager.getOpenPointer(blockNumber);
        if (pointer != null) {
            return pointer.blockManifest.getBackupBlock(blockNumber);
        }
        siloManager.logNullPointer("getBackupBlock(): blockNumber=" + blockNumber);
        return null;
    }

    /**
     * Record numbers here are overall across silos; findRecordNumber returns the silo together
     * with the record number local to it, and that local number is what BlockArchive receives.
     */
    public synchronized BackupBlock getBackupBlockForRecordNum(long overallRecordNum) throws IOException {
        ManifestSiloManager<BlockArchive>.RecordLocator recordLocator = siloManager.findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest.getBackupBlockForRecordNum(recordLocator.recordNumberInPointer);
    }

    /**
     * Times the recursive helper and, at trace level only, logs the elapsed time along with the
     * steps collected in the debug object.
     */
    public synchronized byte[] getSourceBlocks(long overallStartRecordNum, int numRecordsToGet) throws IOException {
        long start = System.currentTimeMillis();
        SourceBlocksHelperDebug debug = new SourceBlocksHelperDebug();

        byte[] data = getSourceBlocksHelper(overallStartRecordNum, numRecordsToGet, debug);

        if (log.isTraceEnabled()) {
            log.trace("SBHELPER:: DONE. time(ms)=" + (System.currentTimeMillis() - start) + ", overallStartRecordNum="
                + overallStartRecordNum + ", numRecordsToGet=" + numRecordsToGet + ", data.len=" + data.length
                + ", debug=" + debug + ", " + this);
        }

        return data;
    }

    private byte[] getSourceBlocksHelper(long overallStartRecordNum, int numRecordsToGet, SourceBlocksHelperDebug debug)
        throws IOException {
        // level counts helper calls across the recursion and is never decremented, so each debug
        // step is tagged with the depth of the call that made it.
        debug.level++;
        long start = 0;
        long numRecords;
        ManifestSiloManager<BlockArchive>.Pointer[] pointers = siloManager.getOpenCopyOfPointers();

        if (log.isTraceEnabled()) {
            log.trace("SBHELPER:: overallStartRecordNum=" + overallStartRecordNum + ", numRecordsToGet="
                + numRecordsToGet + ", level=" + debug.level + ", #pointers=" + pointers.length + ", " + this);
        }

        // Silos are scanned from the last pointer to the first, with start holding the overall
        // record number at which the current silo begins; the last pointer therefore supplies the
        // lowest overall record numbers.
        for (int i = pointers.length - 1; i >= 0; i--) {
            ManifestSiloManager<BlockArchive>.Pointer pointer = pointers[i];
            numRecords = pointer.blockManifest.getNumRecords();
            // If the start is less than the number of records in the Archive then either
            // use the data in the archive if there is enough or call this method recursively.
            if (overallStartRecordNum < start + numRecords) {
                // Example: with pointers [A with 5 records, B with 10], B is scanned first with
                // start 0. Asking for 4 records from overall 8 gives startRecordNum 8 and rem 2,
                // so B yields its records 8 and 9. The helper then recurses for 2 records from
                // overall 10; that call skips B, reaches A with start 10, and returns A's records
                // 0 and 1.
                long startRecordNum = overallStartRecordNum - start;
                int rem = (int) (numRecords - startRecordNum);
                // If the remaining number of records is >= the number to get then return those from
                // this archive.
                if (rem >= numRecordsToGet) {
                    byte[] data = pointer.blockManifest.getSourceBlocks(startRecordNum, numRecordsToGet);
                    if (log.isTraceEnabled()) {
                        debug.append("ALL i=" + i + ", numRecords=" + numRecords + ", startRecordNum=" + startRecordNum
                            + ", numRecordsToGet=" + numRecordsToGet + ", rem=" + rem + ", len=" + data.length);
                    }
                    return data;
                    // Otherwise we will have to get the data from multiple archives.
                } else {
                    byte[] first = pointer.blockManifest.getSourceBlocks(startRecordNum, rem);
                    if (log.isTraceEnabled()) {
                        debug.append("SOME i=" + i + ", numRecords=" + numRecords + ", startRecordNum=" + startRecordNum
                            + ", numRecordsToGet=" + numRecordsToGet + ", rem=" + rem + ", len=" + first.length);
                    }
                    byte[] another = new byte[0];
                    // When this is the first pointer there is nothing left to recurse into, so the
                    // result holds only the rem records this silo had.
                    if (i - 1 >= 0) {
                        // The recursive call takes a fresh pointer snapshot and rescans from the
                        // end, relying on start plus numRecords being the first overall record of
                        // the next silo.
                        another = getSourceBlocksHelper(start + numRecords, numRecordsToGet - rem, debug);
                    }

                    // Bytes are joined in record order, this silo's records first and then those
                    // gathered from the following silos.
                    ByteBuffer buf = ByteBuffer.allocate(first.length + another.length);
                    buf.put(first).put(another);
                    return buf.array();
                }
            }
            start += numRecords;
        }

        // Reached when no silo covers overallStartRecordNum, including when there are no silos at
        // all.
        throw new BlockManifestRuntimeException(
            "BMF-ERROR: UNEXPECTED! Failed to get source contents! overallStartRecordNum=" + overallStartRecordNum
                + ", numRecordToGet=" + numRecordsToGet);
    }

    /**
     * Sums total backup length over the open silos, giving 0 when there are none.
     */
    public long getTotalBackupLength() throws IOException {
        long total = 0;
        ManifestSiloManager<BlockArchive>.Pointer[] pointers = siloManager.getOpenCopyOfPointers();

        for (int i = 0; i < pointers.length; i++) {
            ManifestSiloManager<BlockArchive>.Pointer pointer = pointers[i];
            total += pointer.blockManifest.getTotalBackupLength();
        }
        return total;
    }

    /**
     * Uses the same lookup and null-on-miss behaviour as getBackupBlock, but returns the block's
     * BackupData.
     */
    public synchronized BackupData getBackupData(long blockNumber) throws IOException {
        ManifestSiloManager<BlockArchive>.Pointer pointer = siloManager.getOpenPointer(blockNumber);
        if (pointer != null) {
            return pointer.blockManifest.getBackupData(blockNumber);
        }
        siloManager.logNullPointer("getBackupData(): blockNumber=" + blockNumber);
        return null;
    }

    public synchronized BackupData getBackupDataForRecordNumber(long overallRecordNum) throws IOException {
        ManifestSiloManager<BlockArchive>.RecordLocator recordLocator = siloManager.findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest.getBackupDataForRecordNumber(recordLocator.recordNumberInPointer);
    }

    /**
     * Merges per-silo compaction info: the counts are added, and out-of-order is set if any silo
     * reports it.
     */
    public synchronized BlockArchiveCompactInfo getCompactInfo() throws IOException {
        long numNonRemoved = 0;
        long numToCompact = 0;
        boolean outOfOrderDetected = false;

        ManifestSiloManager<BlockArchive>.Pointer[] pointers = siloManager.getOpenCopyOfPointers();

        for (int i = 0; i < pointers.length; i++) {
            ManifestSiloManager<BlockArchive>.Pointer pointer = pointers[i];

            BlockArchiveCompactInfo ci = pointer.blockManifest.getCompactInfo();
            numNonRemoved += ci.getNumNonRemoved();
            numToCompact += ci.getNumToCompact();
            outOfOrderDetected |= ci.getOutOfOrderDetected();
        }

        return new BlockArchiveCompactInfo(numNonRemoved, numToCompact, outOfOrderDetected);
    }

    public synchronized void compact(ICompactBlocksRule compactRule, IBlockValidator validator, CompactStats stats,
        ProgressControl control) throws IOException {
        // This will get us the current length of the block data file if the file is open.
        long originalSize = getBlockDataFileSize();
        // Read once before the loop, so the setCurrentInitialBlockNumber calls inside the loop do
        // not change which silos are compacted.
        long currentInitialBlockNumber = stats.getCurrentInitialBlockNumber();
        log.info("COMPACT:: MBA START - compactRule=" + compactRule + ", validator=" + validator
            + ", currentInitialBlockNumber=" + currentInitialBlockNumber + ", originalSize=" + originalSize + "; "
            + this);
        Stopwatch st = new Stopwatch();

        ManifestSiloManager<BlockArchive>.Pointer[] copy = siloManager.getOpenCopyOfPointers();

        // go through each one
        for (int i = 0; i < copy.length; i++) {
            ManifestSiloManager<BlockArchive>.Pointer pointer = copy[i];
            // Only silos whose blockNumber is at or below the starting block are compacted. For
            // example, with starting block 500 and silos at 0, 400 and 900, the first two are
            // compacted and the third is skipped.
            if (pointer.blockNumber <= currentInitialBlockNumber) {
                // Recorded before compacting so that stats name the silo being worked on;
                // control.check() then runs once before each silo's compaction.
                stats.setCurrentInitialBlockNumber(pointer.blockNumber);
                control.check();

                pointer.blockManifest.compact(compactRule, validator, stats, control);
            } else {
                log.info("COMPACT:: MBA SKIP currentInitialBlockNumber=" + currentInitialBlockNumber + ", pointer="
                    + pointer + "; " + this);
                // Advance the counts so the progress is accurate in the plan.
                if (control instanceof IBaseArchiveMaintenanceJob.IStep4ProgressControl) {
                    ((IBaseArchiveMaintenanceJob.IStep4ProgressControl) control)
                        .adjustNumCompleted(pointer.blockManifest.getNumRecords());
                }
            }
        }

        log.info("COMPACT:: MBA DONE - time(ms)=" + st.stop() + ", originalSize=" + originalSize + ", " + stats + "; "
            + this);
    }

    public long verifyPointers(Control control) throws IOException {
        return siloManager.verifyPointers(control);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // super.toString() gives Object's class-and-hash form, which is followed by the silo
        // manager's maximum data file size.
        buffer.append(super.toString());
        buffer.append(", maxBlockDataFileSize = ").append(siloManager.getMaxBlockDataFileSize());
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * From here most methods forward unchanged to siloManager, so their locking, errors and return
     * values are whatever the manager provides.
     */
    @Override
    public File getPath() {
        return siloManager.getPath();
    }

    @Override
    public IDataFile open() throws IOException {
        return siloManager.open();
    }

    @Override
    public void checkOpen() throws DataFileClosedException {
        siloManager.checkOpen();
    }

    @Override
    public void close() {
        siloManager.close();
    }

    @Override
    public void clear() throws IOException {
        siloManager.clear();
    }

    @Override
    public boolean delete() {
        return siloManager.delete();
    }

    @Override
    public boolean exists() {
        return siloManager.exists();
    }

    @Override
    public long length() {
        return siloManager.length();
    }

    @Override
    public boolean canWrite() {
        return siloManager.canWrite();
    }

    @Override
    public long getNumRecords() throws IOException {
        return siloManager.getNumRecords();
    }

    public long getNumSlots() throws IOException {
        return siloManager.getNumSlots();
    }

    @Override
    public void reset() throws IOException {
        siloManager.reset();
    }

    @Override
    public void setModifiedHandler(IBlockManifestHandler handler) {
        siloManager.setModifiedHandler(handler);
    }

    @Override
    public long addBlockRecord(BlockRecord blockRecord) throws IOException {
        return siloManager.addBlockRecord(blockRecord);
    }

    @Override
    public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        siloManager.addExistingBlockRecord(blockRecord);
    }

    @Override
    public boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        return siloManager.removeBlockForRecordNumber(recordNumber);
    }

    @Override
    public boolean removeBlock(long blockNumber) throws IOException {
        return siloManager.removeBlock(blockNumber);
    }

    public boolean containsBlock(long blockNumber) throws IOException {
        return siloManager.containsBlock(blockNumber);
    }

    @Override
    public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        return siloManager.getBlockRecordIndex(blockNum);
    }

    public BlockRecord getBlockRecord(long blockNum) throws IOException {
        return siloManager.getBlockRecord(blockNum);
    }

    @Override
    public BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        return siloManager.getBlockRecordForRecordNum(recordNum);
    }

    @Override
    public long getNumberOfNonRemovedRecords() throws IOException {
        return siloManager.getNumberOfNonRemovedRecords();
    }

    @Override
    public long getLastBlockNum() throws IOException {
        return siloManager.getLastBlockNum();
    }

    @Override
    public long getNextBlockNum() throws IOException {
        return siloManager.getNextBlockNum();
    }

    @Override
    public void resetNewBlockNumber() throws IOException {
        siloManager.resetNewBlockNumber();
    }

    @Override
    public long getNewBlockNum() throws IOException {
        return siloManager.getNewBlockNum();
    }

    @Override
    public void truncateRecords(long numberToRemove) throws IOException {
        siloManager.truncateRecords(numberToRemove);
    }

    @Override
    public void truncateAfterBlockNumber(long blockNumber) throws IOException {
        siloManager.truncateAfterBlockNumber(blockNumber);
    }

    @Override
    public long verify(boolean deep, ProgressControl control) throws IOException {
        return siloManager.verify(deep, control);
    }

    @Override
    public byte[] generateChecksum() throws IOException {
        return siloManager.generateChecksum();
    }

    @Override
    public void dumpHeader(Logger log, OutputStream out) throws IOException {
        siloManager.dumpHeader(log, out);
    }

    @Override
    public void dumpBMF(long timestamp) throws IOException {
        siloManager.dumpBMF(timestamp);
    }

    @Override
    public void dumpBMF(String ext) throws IOException {
        siloManager.dumpBMF(ext);
    }

    @Override
    public void markAsKeep(long blockNumber, byte keepState) throws IOException {
        siloManager.markAsKeep(blockNumber, keepState);
    }

    @Override
    public long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        return siloManager.removeReductionBlocks(keepState, control);
    }

    /**
     * Collects per-call trace steps for getSourceBlocks; each step is prefixed with the call level
     * and separated from the next by " ## ".
     */
    private static class SourceBlocksHelperDebug {
        private int level;
        private StringBuilder msg = new StringBuilder();

        private void append(String message) {
            msg.append(level).append(":").append(message).append(" ## ");
        }

        @Override
        public String toString() {
            return "SourceBlocksHelperDebug [level=" + level + ", msg=" + msg + "]";
        }
    }
}
