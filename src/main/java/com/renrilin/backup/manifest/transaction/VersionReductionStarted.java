/*
 * Type 9 transaction stored under FileId.ROOT_ID, with a keep-block-state byte, a
 * block-verification flag and a time in hours. Its subclass part is the state byte, the flag
 * converted by com.renrilin.io.Byte.fromBoolean, the hours through toReducedInt, and seven zero
 * filler bytes. The buffer constructor undoes each step in the same order using toBoolean and
 * fromReducedInt, then skips the filler.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class VersionReductionStarted extends Transaction implements IVersionReductionTransaction {

    private static final long  serialVersionUID = 5225813608374050257L;
    public static final byte TYPE             = 9;

    private final byte         keepBlockState;
    private final boolean      verifyBlocks;
    private final int          executeTimestampInHours;

    private static final int   FILLER_SIZE      = 7;
    /**
     * Seven bytes rather than VersionReductionCompleted's eight because this record spends one
     * extra byte on verifyBlocks, so the two subclass parts match in width.
     */
    private static final byte  FILLER[]         = new byte[FILLER_SIZE];

    public VersionReductionStarted(final long timestamp, final byte keepBlockState, final boolean verifyBlocks,
        final int executeTimestampInHours) {
        super(timestamp, FileId.ROOT_ID);
        this.keepBlockState = keepBlockState;
        this.verifyBlocks = verifyBlocks;
        this.executeTimestampInHours = executeTimestampInHours;
    }

    public VersionReductionStarted(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public VersionReductionStarted(final ByteBuffer buf) {
        super(buf);
        keepBlockState = buf.get();
        // The flag occupies one byte; toBoolean reverses the fromBoolean used when writing.
        verifyBlocks = com.renrilin.io.Byte.toBoolean(buf.get());
        executeTimestampInHours = com.renrilin.io.Byte.fromReducedInt(buf);

        // skip filler
        int pos = buf.position();
        // Skips the seven filler bytes, leaving the position at the end of this record.
        buf.position(pos + FILLER_SIZE);
    }

    @Override
    public byte getKeepBlockState() {
        return keepBlockState;
    }

    public boolean isVerifyBlocks() {
        return verifyBlocks;
    }

    public int getExecuteTimestampInHours() {
        return executeTimestampInHours;
    }

    @Override
    public byte getTxType() {
        return VersionReductionStarted.TYPE;
    }

    @Override
    protected void toByteBuffer(final ByteBuffer buf) {
        buf.put(keepBlockState);
        buf.put(com.renrilin.io.Byte.fromBoolean(verifyBlocks));
        buf.put(com.renrilin.io.Byte.toReducedInt(executeTimestampInHours));
        buf.put(FILLER);
    }

    @Override
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        buffer.append(",").append(keepBlockState);
        // The flag prints as true or false, followed by the hours and an empty trailing field.
        buffer.append(",").append(verifyBlocks);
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
        buffer.append(", verifyBlocks").append(verifyBlocks);
        buffer.append(", executeTimestampInHours = ").append(executeTimestampInHours);
        buffer.append("]");
        return buffer.toString();
    }
}
