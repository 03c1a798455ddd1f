/*
 * Backing store for a block lookup cache: it exposes its file, a record count, and source block
 * reads either by block number or by record number. checkOpen is available to ensure it is open
 * before reads.
 */
package com.renrilin.backup.manifest;

import java.io.File;
import java.io.IOException;

public interface IBlockLookupCacheDelegate {

    File getPath();

    // Makes sure our delegate is open
    void checkOpen() throws IOException;

    long getNumRecords() throws IOException;

    SourceBlock getSourceBlock(long blockNum) throws IOException;

    SourceBlock getSourceBlockForRecordNum(long recordNum) throws IOException;

}
