/*
 * Records a corruption finding as two counts, files removed and bad blocks, under FileId.NULL_ID.
 * Its subclass part is a four-byte int followed by an eight-byte long, twelve bytes with no
 * filler. The buffer constructor reads both values back in that order after Transaction has
 * consumed the common header. toTLRecordString extends the base comma list with both counts and a
 * closing bracket.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class CorruptionDetected extends Transaction {

    private static final long serialVersionUID = -4677836487076092061L;
    public static final byte  TYPE             = 8;

    private final int         numFilesRemoved;
    private final long        numBadBlocks;

    public CorruptionDetected(final long timestamp, final int numFilesRemoved, final long numBadBlocks) {
        super(timestamp, FileId.NULL_ID);
        this.numFilesRemoved = numFilesRemoved;
        this.numBadBlocks = numBadBlocks;
    }

    public CorruptionDetected(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public CorruptionDetected(final ByteBuffer buf) {
        super(buf);
        // Must read in the order that toByteBuffer writes, the int and then the long; swapping
        // either side corrupts both fields.
        numFilesRemoved = buf.getInt();
        numBadBlocks = buf.getLong();
    }

    public int getNumFilesRemoved() {
        return numFilesRemoved;
    }

    public long getNumBadBlocks() {
        return numBadBlocks;
    }

    @Override
    public byte getTxType() {
        return CorruptionDetected.TYPE;
    }

    @Override
    protected void toByteBuffer(ByteBuffer buf) {
        // Writes exactly twelve bytes (4 + 8), so no filler is needed.
        buf.putInt(numFilesRemoved);
        buf.putLong(numBadBlocks);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        buffer.append(",").append(numFilesRemoved);
        buffer.append(",").append(numBadBlocks);
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CorruptionDetected[");
        buffer.append(super.toString());
        buffer.append(", numFilesRemoved = ").append(numFilesRemoved);
        buffer.append(", numBadBlocks = ").append(numBadBlocks);
        buffer.append("]");
        return buffer.toString();
    }

}
