/*
 * Type 3 transaction stored under FileId.ROOT_ID, carrying a keep-block-state byte and a time in
 * hours. Its subclass part is the state byte, the hours encoded by
 * com.renrilin.io.Byte.toReducedInt, and eight zero filler bytes. The buffer constructor reads the
 * state, the reduced int and the filler in the same order, so any change on one side must be
 * mirrored on the other.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class VersionReductionCompleted extends Transaction implements IVersionReductionTransaction {

    private static final long  serialVersionUID = 5225813608374050257L;
    public static final byte TYPE             = 3;

    private final byte         keepBlockState;
    private final int          executeTimestampInHours;

    private static final int   FILLER_SIZE      = 8;
    /**
     * Padding after the reduced int. VersionReductionStarted stores one more byte and uses one
     * byte less filler, so both subclass parts come out the same width.
     */
    private static final byte  FILLER[]         = new byte[FILLER_SIZE];

    public VersionReductionCompleted(final long timestamp, final byte keepBlockState, final int executeTimestampInHours) {
        super(timestamp, FileId.ROOT_ID);
        this.keepBlockState = keepBlockState;
        this.executeTimestampInHours = executeTimestampInHours;
    }

    public VersionReductionCompleted(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public VersionReductionCompleted(final ByteBuffer buf) {
        super(buf);
        keepBlockState = buf.get();

        // Must follow the state byte, since toByteBuffer writes the reduced int straight after it.
        executeTimestampInHours = com.renrilin.io.Byte.fromReducedInt(buf);

        // skip filler
        int pos = buf.position();
        // Skips the eight filler bytes, leaving the position at the end of this record.
        buf.position(pos + FILLER_SIZE);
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
        return VersionReductionCompleted.TYPE;
    }

    @Override
    protected void toByteBuffer(final ByteBuffer buf) {
        buf.put(keepBlockState);
        buf.put(com.renrilin.io.Byte.toReducedInt(executeTimestampInHours));
        buf.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        // Adds the state and the hours, then an empty field before the closing bracket.
        buffer.append(",").append(keepBlockState);
        buffer.append(",").append(executeTimestampInHours);
        buffer.append(",");
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append(super.toString());
        buffer.append(", keepBlockState = ").append(keepBlockState);
        buffer.append(", executeTimestampInHours = ").append(executeTimestampInHours);
        buffer.append("]");
        return buffer.toString();
    }
}
