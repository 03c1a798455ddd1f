/*
 * Block manifest that adds a slot count, a membership test and lookup by block number, and
 * populateChecksum, which takes a caller-supplied MD5 digest.
 */
package com.renrilin.backup.manifest;

import com.twmacinta.util.MD5;

import java.io.IOException;

public interface IBlockSilo extends IBlockManifest {

    long getNumSlots() throws IOException ;

    boolean containsBlock(long blockNum) throws IOException;

    BlockRecord getBlockRecord(long blockNum) throws IOException;

    void populateChecksum(MD5 checksum) throws IOException;

}
