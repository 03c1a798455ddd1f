/*
 * Keeps backup block records in a file of fixed-size records, where record n holds block
 * initialBlockNumber + n, so a block's position follows from its number. New records are only ever
 * written at the end, and a gap before an incoming existing block is first filled with removed
 * placeholder records to keep positions aligned with block numbers. Subclasses supply the record
 * layout: serialization, the state byte column, removed placeholders, removal and the CSV header.
 * This class handles ordering, removal, state marking, verification, an MD5 checksum over raw
 * records, and CSV or log dumps. Most public methods synchronize on the instance, and successful
 * removals through removeBlock or removeBlockForRecordNumber are reported to the optional handler.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.AllocatedRecordFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public abstract class BlockManifest extends AllocatedRecordFile implements IVerifiableBlockManifest
{
    private static final Logger log = LoggerFactory.getLogger(BlockManifest.class);
    /**
     * Suffix used by dumpBMF(long), which writes to the manifest path plus "." + timestamp +
     * ".csv".
     */
    private static final String CSV_EXT = ".csv";

    /**
     * Bytes reserved before the first record, passed to the superclass as its header size.
     */
    public static final int BMF_HEADER_SIZE = 256;
    
    /**
     * Space grows in chunks of this many records; with a 32-byte record each allocation is 320000
     * bytes.
     */
    private static final int NUM_RECORDS_PER_ALLOCATION = 10000;
    /**
     * Checked only in fillGap, so it limits how large a gap may grow the file.
     */
    static final long MAX_NUMBER_OF_RECORDS = 165000000L;

    /**
     * Block number stored in record 0; the two conversion helpers add or subtract it.
     */
    private final long initialBlockNumber;
    private IBlockManifestHandler handler;
    
    /**
     * Counts existing records rejected by fillGap; cleared in cleanup and shown by toString only
     * when non-zero.
     */
    private long numSkipped;
    /**
     * -1 means getNewBlockNum has not yet seeded its counter from the last block number.
     */
    private long newBlockNumber = -1;
    
    protected BlockManifest(String path, long initialBlockNumber, int recordSize) {
        super(path, recordSize, recordSize * NUM_RECORDS_PER_ALLOCATION, BMF_HEADER_SIZE);
        this.initialBlockNumber = initialBlockNumber;
    }
    
    @Override
    protected void cleanup() {
        super.cleanup();
        // Only the skip counter is cleared here; newBlockNumber keeps its value until
        // resetNewBlockNumber.
        numSkipped = 0;
    }

    public final long getNumSkipped() {
        return numSkipped;
    }

    @Override
    public final void setModifiedHandler(IBlockManifestHandler handler) {
        this.handler = handler;
    }

    @Override
    public synchronized void reset() throws IOException {
        init();
    }
    
    private boolean isRecordNumberValid(long recordNum) {
        // numRecords is the superclass count, so valid record numbers run from 0 to numRecords -
        // 1.
        return recordNum >= 0 && recordNum < numRecords;
    }

    // blockRecord.getBlockNumber() determines the location in the file
    // this method ensures that the blocks are added in order without gaps
    @Override
    public final synchronized long addBlockRecord(BlockRecord blockRecord) throws IOException {
        // The record is serialized before the position check in addBlockRecord(long), so an
        // out-of-order block throws after serialization but before anything is written at the end.
        long blockNumber = blockRecord.getBlockNumber();
        
        // When block 1 arrives without a block 0, put a removed record in place for block 0
        if (blockNumber == 1 && !containsBlock(0) && initialBlockNumber == 0) {
            addBlockRecord(newRemovedRecord(0));
            log.info("Block number 0 added. " + this);
        }

        serializeBlockRecord(blockRecord);
        addBlockRecord(blockNumber);
        
        return blockNumber;
    }
    
    // Adds the record after filling any gap before it with removed records; invalid block numbers are skipped
    @Override
    public final synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        // SkipInvalid comes only from fillGap, so a skipped record is never added and the skip is
        // already counted.
        try {
            fillGap(blockRecord);
            addBlockRecord(blockRecord);
        } catch (SkipInvalid e) {
            // presuppose that fillGap handled logging
        }
    }
    
    private void fillGap(BlockRecord blockRecord) throws SkipInvalid, IOException {

        long blockNumber = blockRecord.getBlockNumber();
        long lastBlockNumber = getLastBlockNum();

        // Example: last block 5 and block 5 or 3 arrives; the record is logged, counted in
        // numSkipped and not written.
        if (blockNumber <= lastBlockNumber) {
            log.warn("BMF-ERROR: INVALID EXISTING BLOCK NUMBER!!! Skipping! " + blockRecord + 
                    ", lastBlockNumber=" + lastBlockNumber + ", " + this);
            numSkipped++;
            throw new SkipInvalid();
        }
        
        // Example: last block 5 and block 9 arrives; diff is 4, the loop writes removed records
        // for 6, 7 and 8, then the caller adds 9. diff 1 means the block follows directly and
        // nothing is filled.
        long diff = blockNumber - lastBlockNumber;
        
        if (diff > 1) {
            
            // getNumRecords() + diff is the record count after the placeholders and the new
            // record, so that total must stay below the maximum.
            if (getNumRecords() + diff >= MAX_NUMBER_OF_RECORDS) {
                throw new BlockManifestRuntimeException("BMF-ERROR: MAX NUMBER OF RECORDS EXCEEDED!!! - blockNumber=" + blockNumber + 
                        ", lastBlockNumber=" + lastBlockNumber + ", diff=" + diff + ", " + this);
            }
            
            if (log.isTraceEnabled()) {
                log.trace("Filling block record gap - blockNumber=" + blockNumber + 
                        ", lastBlockNumber=" + lastBlockNumber + ", diff=" + diff + ", " + this);
            }
              
            // Each placeholder goes through the public addBlockRecord. With initialBlockNumber 0,
            // an empty file and block 3, lastBlockNumber is -1, so i = 1 adds block 0. The later
            // block 1 then finds block 0 present and inserts nothing extra.
            for (long i = 1; i < diff; i++) {
                long removedBlockNumber = lastBlockNumber + i;
                addBlockRecord(newRemovedRecord(removedBlockNumber));
            }
        }
    }
    
    private void addBlockRecord(long blockNumber) throws IOException {

        // Blocks below the initial number are always rejected; block 0 is accepted only as the
        // very first record, and negative numbers fall through to the error.
        if (blockNumber < initialBlockNumber) {
            throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BLOCK NUMBER!!! TOO SMALL! - blockNumber=" +
                    blockNumber + ", " + this);
        } else if (blockNumber < 1) {
            if (blockNumber == 0 && getNumRecords() == 0) {
                log.info("Allowing blockNumber=0 to be added. " + this);
            } else {
                throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BLOCK NUMBER!!! - blockNumber=" +
                        blockNumber + ", " + this);
            }
        }
        
        // Only the next block number is accepted, so existing records are never overwritten and no
        // gap can appear.
        if (blockNumber == getNextBlockNum()) { // add at end
            super.writeRecordAtEnd();
        } else {
            throw new BlockManifestRuntimeException("BMF-ERROR: BLOCK OUT OF ORDER, INVALID!!! - " + 
                    "blockNumber=" + blockNumber + ", nextBlockNum=" + getNextBlockNum() + ", " + this);
        }
    }

    @Override
    public final synchronized boolean removeBlock(long blockNumber) throws IOException {
        // Out-of-range block numbers give a record number that remove rejects, so the method
        // returns false.
        long recordNum = getRecordNumberFromBlockNumber(blockNumber);
        return removeBlockForRecordNumber(recordNum);
    }
    
    @Override
    public final synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        boolean removed = remove(recordNumber);
        
        // The handler receives the block number rebuilt from the record number, and only for
        // removals done through this method.
        if (removed && handler != null) {
            handler.blockRemoved(getBlockNumberFromRecordNumber(recordNumber));
        }
        
        return removed;
    }
    
    private boolean remove(long recordNum) throws IOException {
        if (isRecordNumberValid(recordNum)) {
            removeBlockRecord(recordNum);
            return true;
        }
        return false;
    }

    public final synchronized boolean setStateForRecordNumber(long recordNum, byte state) throws IOException {
        if (isRecordNumberValid(recordNum)) {
            // write state at the state column of the record
            write(getRecordPosition(recordNum) + getStateCol(), state);
            return true;
        }
        return false;
    }
    
    private synchronized byte getStateForRecordNumber(long recordNum) throws IOException {
        if (isRecordNumberValid(recordNum)) {
            // read state from the state column of the record
            return get(getRecordPosition(recordNum) + getStateCol());
        }
        // Out-of-range record numbers return 0, which cannot be told apart from a stored state of
        // 0.
        return 0;
    }

    public final synchronized boolean containsBlock(long blockNumber) throws IOException {
        return containsRecordNumber(getRecordNumberFromBlockNumber(blockNumber));
    }

    @Override
    public final synchronized BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        long recordNum = getRecordNumberFromBlockNumber(blockNum);
        if (isRecordNumberValid(recordNum)) {
            BlockRecord blockRecord = getBlockRecordForRecordNum(recordNum);
            // The subclass deserializes using the computed block number; a differing result means
            // the record and its position disagree, which is treated as fatal.
            if (blockNum != blockRecord.getBlockNumber()) {
                throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED block record! blockNum=" + blockNum +
                        ", " + blockRecord + ", " + this);
            }
            return blockRecord;
        }
        if (log.isTraceEnabled()) {
            log.trace("BlockNumber NOT FOUND, invalid record number blockNum=" + blockNum + ", recordNum=" + recordNum + ", " + this);
        }
        // Unlike getBlockRecordForRecordNum, which throws, a block number outside the file yields
        // null.
        return null;
    }
    
    public final synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        return getBlockRecordIndex(blockNum);
    }

    @Override
    public final synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        if (isRecordNumberValid(recordNum)) {
            return deserializeBlockRecord(getRecord(recordNum), getBlockNumberFromRecordNumber(recordNum));
        }
        throw new BlockManifestRuntimeException("BMF-ERROR: INVALID RECORD NUMBER recordNum=" + recordNum + ", " + this);
    }

    @Override
    public final synchronized long verify(boolean deep, ProgressControl control) throws IOException {
        return BlockManifestVerify.verify(this, control);
    }

    @Override
    public final synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        // Example: initialBlockNumber 0 and truncate after block 10; truncation starts at record
        // 11, keeping records 0 to 10.
        super.truncateRecordsFromRecordNum(getRecordNumberFromBlockNumber(blockNumber+1));
    }

    @Override
    public final synchronized long getLastBlockNum() throws IOException {
        // An empty file with initialBlockNumber 0 gives -1; initialBlockNumber 100 with 3 records
        // gives 102.
        return initialBlockNumber + getNumRecords() - 1;
    }

    @Override
    public final synchronized long getNextBlockNum() throws IOException {
        return getLastBlockNum() + 1;
    }
    
    @Override
    public final synchronized void resetNewBlockNumber() throws IOException {
        newBlockNumber = -1;
    }

    @Override
    public final synchronized long getNewBlockNum() throws IOException {
        // The counter is seeded once and then incremented per call without writing records. With
        // last block 41, the calls return 42, 43 and so on. For an empty file starting at 0 the
        // first call returns 1, and resetNewBlockNumber forces reseeding.
        if (newBlockNumber == -1) {
            long lastBlockNum = getLastBlockNum();
            if (lastBlockNum == -1) { // empty BMF
                newBlockNumber = 0;
            } else {
                newBlockNumber = lastBlockNum;
            }
        }
        return ++newBlockNumber;
    }

    private long getBlockNumberFromRecordNumber(long recordNumber) {
        return initialBlockNumber + recordNumber;
    }
    
    private long getRecordNumberFromBlockNumber(long blockNumber) {
        return blockNumber - initialBlockNumber;
    }
    
    @Override
    public final synchronized long getNumberOfNonRemovedRecords() throws IOException {
        // Every record is read and deserialized, so the cost grows linearly with the file size.
        long total = 0;
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            BlockRecord block = getBlockRecordForRecordNum(recordNum);
            if (!block.isRemoved()) {
                total++;
            }
        }
        return total;
    }
    
    @Override
    public final byte[] generateChecksum() throws IOException {
        // Although this method is not synchronized, populateChecksum is, so all records are hashed
        // under the lock. Only record bytes in record order are hashed, not the header.
        MD5 md5 = new MD5();
        populateChecksum(md5);
        return md5.getValue();
    }
    
    public final synchronized void populateChecksum(MD5 md5) throws IOException {
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            md5.update(getRecord(recordNum));
        }
    }

    @Override
    public final void dumpBMF(long timestamp) throws IOException {
        dumpBMF("." + timestamp + CSV_EXT);        
    }
    
    @Override
    public final void dumpBMF(String ext) throws IOException {
        // try-with-resources closes the CSV file even when a record dump throws.
        try (FileOutputStream out = new FileOutputStream(getPath() + ext)) {
            dumpBMF(null, out);
        }
    }

    void dumpBMFToLog() throws IOException {
        // Lines go to the class logger only; no stream is written.
        dumpBMF(log, null);
    }
    
    private synchronized void dumpBMF(Logger logger, OutputStream out) throws IOException {
        // Progress and timing messages always go to the class logger, whatever logger is passed.
        log.info("Starting dumping BMF");
        
        Stopwatch st = new Stopwatch();
        long numRecords = getNumRecords();
        dumpHeader(logger, out);
        
        for (long i = 0; i < numRecords; i++) {
            // Progress is logged every 100000 records, including before record 0.
            if (i % 100000 == 0) {
                log.info("... dumping BMF: " + i + "/" + numRecords);
            }
            BlockRecord block = getBlockRecordForRecordNum(i);
            dump(logger, out, block.toBMFRecordString());
        }
        
        log.info("DONE dumping BMF " + st);
    }

    @Override
    public final void dumpHeader(Logger log, OutputStream out) throws IOException {
        dump(log, out, getCSVHeader());
    }

    private void dump(Logger log, OutputStream out, String line) throws IOException {
        if (log != null) {
            log.info(line);
        }
        if (out != null) {
            // Each line ends with "\n" and is encoded with the platform default charset.
            out.write((line + "\n").getBytes());
        }
    }
    
    @Override
    public final synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
        long recordNum = getRecordNumberFromBlockNumber(blockNumber);
        // A block number outside the file is silently ignored because setStateForRecordNumber's
        // result is discarded.
        setStateForRecordNumber(recordNum, keepState);
    }
    
    @Override
    public final synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        long numRemoved = 0;
        long numRecords = getNumRecords();
        File path = getPath();
        
        Stopwatch st = new Stopwatch();
        log.info("Start marking BMF for reduction. numRecords=" + numRecords + ", keepState=" + keepState + "; " + path);
        
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            control.increment();
            byte state = getStateForRecordNumber(recordNum);
            // States -2 and below are never removed. Example with keepState 1: state 0 is removed,
            // while states 1 and -2 stay. Records go through remove directly, so the handler is
            // not notified.
            if (state > -2 && state != keepState) {
                remove(recordNum);
                numRemoved++;
            }
            
            // Progress is logged every 100000 records, skipping record 0.
            if (recordNum % 100000 == 0 && recordNum > 0) {
                log.info("... marking BMF for reduction " + recordNum + "/" + numRecords + ", " +
                        "numRemoved=" + numRemoved + ", keepState=" + keepState + "; " + path);
            }
        }
        
        log.info("DONE marking BMF for reduction. " + 
                "time(ms)=" + st.stop() + ", numRemoved=" + numRemoved	+ ", numRecords=" + numRecords +
                ", keepState=" + keepState + "; " + path);

        return numRemoved;
    }
    
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(", initialBlockNumber = ").append(initialBlockNumber);
        if (numSkipped > 0) {
            buffer.append(", numSkipped = ").append(numSkipped);
        }
        // The closing bracket is appended after this class's own fields.
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Called by addBlockRecord before the positional write at the end.
     */
    abstract void serializeBlockRecord(BlockRecord blockRecord);

    abstract BlockRecord deserializeBlockRecord(ByteBuffer record, long blockNumber);

    abstract BlockRecord newRemovedRecord(long blockNumber);
    
    /**
     * Byte offset of the state value within a record, used by setStateForRecordNumber and
     * getStateForRecordNumber.
     */
    abstract int getStateCol();

    /**
     * Called by remove only after the record number has passed the range check.
     */
    abstract void removeBlockRecord(long recordNum) throws IOException;
    
    abstract String getCSVHeader();

    /**
     * Checked exception used only to pass a skip from fillGap to addExistingBlockRecord.
     */
    private static final class SkipInvalid extends Exception {
        private static final long serialVersionUID = 6572713627074243121L;
    }
}
