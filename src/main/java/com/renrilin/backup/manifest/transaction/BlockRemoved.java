/*
 * Records the removal of a block identified by number rather than by file, so the header's FileId
 * slot holds FileId.NULL_ID. The subclass part of the record is an eight-byte block number
 * followed by four zero filler bytes. The buffer constructor lets Transaction read the common
 * header, then reads the block number and skips the filler in the same order that toByteBuffer
 * wrote them. Instances sort by timestamp first and then by block number.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class BlockRemoved extends Transaction implements Comparable<BlockRemoved> {

    private static final long serialVersionUID = -4677836487076092061L;
    public static final byte TYPE = 5;

    private final long        blockNumber;

    /**
     * Zero padding after the block number, making the subclass part twelve bytes (8 + 4).
     */
    private static final int  FILLER_SIZE      = 4;

    private static final byte FILLER[]         = new byte[FILLER_SIZE];

    public BlockRemoved(final long timestamp, final long blockNumber) {
        super(timestamp, FileId.NULL_ID);
        this.blockNumber = blockNumber;
    }

    public BlockRemoved(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public BlockRemoved(final ByteBuffer buf) {
        super(buf);
        blockNumber = buf.getLong();

        // skip filler
        int pos = buf.position();
        // Skipping the four filler bytes leaves the position just past this record's bytes.
        buf.position(pos + FILLER_SIZE);
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    @Override
    public byte getTxType() {
        return BlockRemoved.TYPE;
    }

    @Override
    public int compareTo(final BlockRemoved another) {
        long tz1 = getTimestamp();
        long tz2 = another.getTimestamp();
        // An explicit three-way test of the timestamps; subtracting the two longs could overflow
        // and flip the sign.
        int compare = tz1 < tz2 ? -1 : (tz1 == tz2 ? 0 : 1);

        // Then by block number
        if (compare == 0) {
            compare = new Long(blockNumber).compareTo(new Long(another.blockNumber));
        }
        return compare;
    }

    @Override
    protected void toByteBuffer(ByteBuffer buf) {
        buf.putLong(blockNumber);
        buf.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        // Appends the block number and then an empty field before the closing bracket, as in
        // "5,…,2,]" for block 2.
        buffer.append(",").append(blockNumber);
        buffer.append(",");
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("BlockRemoved[");
        buffer.append(super.toString());
        buffer.append(", blockNumber = ").append(blockNumber);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Round-trip check: serializes timestamp 1 and block 2, parses the bytes back and prints
     * whether compareTo finds them equal. This tests only the timestamp and the block number.
     */
    public static void main(String[] args) {
        BlockRemoved br = new BlockRemoved(1, 2);
        byte[] bytes = br.toBytes();
        BlockRemoved after = new BlockRemoved(bytes);
        System.out.println("match: " + (br.compareTo(after) == 0));
    }

}
