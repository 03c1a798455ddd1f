/*
 * Type 2 transaction whose FileId slot holds the lastFileId passed in, adding a starting entry
 * number, an entry count, a keep-block-state byte and a time in hours. Unlike the Started and
 * Completed variants it writes no filler: its subclass part is two ints, one byte and the
 * reduced-int encoding of the hours. The buffer constructor reads them back in the same order.
 * toTLRecordString lists all four values with no trailing empty field.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class VersionReductionPoint extends Transaction implements IVersionReductionTransaction {

    private static final long  serialVersionUID = -2074243497775318196L;
    public static final byte TYPE             = 2;

    private final int          startingEntryNumber;
    private final int          numberOfEntries;
    private final byte         keepBlockState;
    private final int          executeTimestampInHours;

    /**
     * lastFileId goes into the header's FileId slot, so getFileId returns it.
     */
    public VersionReductionPoint(final long timestamp, final FileId lastFileId, final int startingEntryNumber,
        final int numberOfEntries, final byte keepBlockState, final int executeTimestampInHours) {
        super(timestamp, lastFileId);
        this.startingEntryNumber = startingEntryNumber;
        this.numberOfEntries = numberOfEntries;
        this.keepBlockState = keepBlockState;
        this.executeTimestampInHours = executeTimestampInHours;
    }

    public VersionReductionPoint(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public VersionReductionPoint(final ByteBuffer buf) {
        super(buf);
        // The order must match toByteBuffer: the two ints, then the state byte, then the reduced
        // int for the hours.
        startingEntryNumber = buf.getInt();
        numberOfEntries = buf.getInt();
        keepBlockState = buf.get();
        executeTimestampInHours = com.renrilin.io.Byte.fromReducedInt(buf);
    }

    public int getStartingEntryNumber() {
        return startingEntryNumber;
    }

    public int getNumberOfEntries() {
        return numberOfEntries;
    }

    @Override
    public byte getKeepBlockState() {
        return keepBlockState;
    }

    public int getExecuteTimestampInHours() {
        return executeTimestampInHours;
    }

    @Override
    public byte getTxType() {
        return VersionReductionPoint.TYPE;
    }

    @Override
    protected void toByteBuffer(final ByteBuffer buf) {
        buf.putInt(startingEntryNumber);
        buf.putInt(numberOfEntries);
        buf.put(keepBlockState);
        // The hours are written last. With no filler after them, any space left in the 53-byte
        // record stays zero in the array that toBytes returns.
        buf.put(com.renrilin.io.Byte.toReducedInt(executeTimestampInHours));
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        buffer.append(",").append(startingEntryNumber);
        buffer.append(",").append(numberOfEntries);
        buffer.append(",").append(keepBlockState);
        buffer.append(",").append(executeTimestampInHours);
        // Closes the record directly after the hours, with no empty field.
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("VersionReductionPoint[");
        buffer.append(super.toString());
        buffer.append(", startingEntryNumber = ").append(startingEntryNumber);
        buffer.append(", numberOfEntries = ").append(numberOfEntries);
        buffer.append(", keepBlockState = ").append(keepBlockState);
        buffer.append(", executeTimestampInHours = ").append(executeTimestampInHours);
        buffer.append("]");
        return buffer.toString();
    }

}
