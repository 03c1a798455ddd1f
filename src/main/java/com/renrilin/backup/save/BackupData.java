/*
 * Represents a backup block that also carries its block data in a ByteBuffer. The constructors
 * fill the block fields directly or copy them from a SourceBlock or a BackupBlock, and they differ
 * in where the backup length comes from: the buffer's remaining bytes, or the length already
 * recorded in the existing block. newRemovedBlock pairs a removed block with an empty buffer.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

public class BackupData extends BackupBlock {

    /**
     * Stored as passed in and returned as the same reference by getDataBuffer, so a position
     * change made by any reader is seen by every holder.
     */
    protected final ByteBuffer dataBuffer;

    protected BackupData(long blockNumber,
            int sourceLength,
            int sourceWeakChecksum,
            MD5Value sourceStrongChecksum,
            byte state,
            byte type,
            long bdfPosition,
            int backupLength,
            MD5Value backupChecksum,
            ByteBuffer dataBuffer) {

        super(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type, bdfPosition,
                backupLength, backupChecksum);
        this.dataBuffer = dataBuffer;
    }

    /*
     * (BDFPosition = -1 and BackupLength = ByteBuffer size)
     */
    public BackupData(long blockNumber,
            int sourceLength,
            int sourceWeakChecksum,
            MD5Value sourceStrongChecksum,
            byte state,
            byte type,
            MD5Value backupChecksum,
            ByteBuffer dataBuffer) {
        // The position in the backup data file is -1 and the backup length is the buffer's
        // remaining bytes at construction. For example, position 0 and limit 4096 give 4096, and
        // reading the buffer afterwards does not change the stored length.
        this(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type, -1, dataBuffer
                .remaining(), backupChecksum, dataBuffer);
    }

    public BackupData(SourceBlock sourceBlock, MD5Value backupChecksum, ByteBuffer dataBuffer) {
        // Keeps the source block's recorded position but takes the backup length from the buffer's
        // remaining bytes.
        this(sourceBlock.getBlockNumber(), sourceBlock.getSourceLength(), sourceBlock.getSourceWeakChecksum(),
                sourceBlock.getSourceStrongChecksum(), sourceBlock.getState(), sourceBlock.getType(), sourceBlock
                        .getBdfPosition(), dataBuffer.remaining(), backupChecksum, dataBuffer);
    }

    public BackupData(BackupBlock backupBlock, ByteBuffer dataBuffer) {
        // Uses the existing block's backup length and checksum as they are, even if the buffer's
        // remaining bytes differ.
        this(backupBlock.getBlockNumber(), backupBlock.getSourceLength(), backupBlock.getSourceWeakChecksum(),
                backupBlock.getSourceStrongChecksum(), backupBlock.getState(), backupBlock.getType(), backupBlock
                        .getBdfPosition(), backupBlock.getBackupLength(), backupBlock.getBackupChecksum(), dataBuffer);
    }

    public final ByteBuffer getDataBuffer() {
        return dataBuffer;
    }

    // returns a BackupData instance that has been marked removed.
    public static BackupData newRemovedBlock(long blockNumber) {
        // A zero-capacity buffer, so its remaining count is 0.
        return new BackupData(BackupBlock.newRemovedBlock(blockNumber), ByteBuffer.allocate(0));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BackupData[");
        b.append(super.toString());
        b.append(", dataBuffer = ").append(dataBuffer);
        b.append("]");
        return b.toString();
    }
}
