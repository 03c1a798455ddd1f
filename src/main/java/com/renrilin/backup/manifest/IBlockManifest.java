/*
 * Contract for a block manifest data file. Records can be added, removed, truncated and looked up
 * either by record index or by block number, and new block numbers are handed out. The file can be
 * verified, checksummed and dumped. A handler set with setModifiedHandler receives block-removed
 * callbacks, and markAsKeep and removeReductionBlocks both take a byte state value.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;

public interface IBlockManifest extends IDataFile {

    long getNumRecords() throws IOException;

    void reset() throws IOException;

    void setModifiedHandler(IBlockManifestHandler handler);

    long addBlockRecord(BlockRecord blockRecord) throws IOException;

    void addExistingBlockRecord(BlockRecord blockRecord) throws IOException;

    /**
     * Removal comes in two forms keyed differently, by record number here and by block number
     * below; both report the outcome as a boolean.
     */
    boolean removeBlockForRecordNumber(long recordNumber) throws IOException;

    boolean removeBlock(long blockNumber) throws IOException;

    BlockRecord getBlockRecordIndex(long index) throws IOException;

    BlockRecord getBlockRecordForRecordNum(long blockNum) throws IOException;

    long getNumberOfNonRemovedRecords() throws IOException;

    long getLastBlockNum() throws IOException;

    long getNextBlockNum() throws IOException;

    void resetNewBlockNumber() throws IOException;

    long getNewBlockNum() throws IOException;

    /**
     * Truncation is likewise keyed either by a record count or by a block number, in
     * truncateAfterBlockNumber.
     */
    void truncateRecords(long numRecords) throws IOException;

    void truncateAfterBlockNumber(long blockNumber) throws IOException;

    long verify(boolean doChecksum, ProgressControl progressControl) throws IOException;

    byte[] generateChecksum() throws IOException;

    void dumpHeader(Logger logger, OutputStream out) throws IOException;

    void dumpBMF(long startBlockNum) throws IOException;

    void dumpBMF(String filename) throws IOException;

    void markAsKeep(long blockNum, byte state) throws IOException;

    long removeReductionBlocks(byte state, ProgressControl progressControl) throws IOException;

}
