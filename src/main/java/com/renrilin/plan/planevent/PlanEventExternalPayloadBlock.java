/*
 * Describes one data block of a source: the source's length and MD5, a block type code, and the
 * block's length, MD5 and bytes. It is built only through its Builder, which validates every field
 * before the private constructor takes them over.
 */
package com.renrilin.plan.planevent;

import com.renrilin.crypto.MD5Value;
import com.google.common.base.Preconditions;

import java.io.Serializable;

public class PlanEventExternalPayloadBlock implements Serializable
{
    private static final long serialVersionUID = -1649168272531075043L;

    /**
     * An int here, while the payload's sourceLength is a long, so lengths above Integer.MAX_VALUE
     * cannot be held in this field.
     */
    private final int sourceLength;
    private final MD5Value sourceChecksum;
    private final byte blockType;
    private final int blockLength;
    private final MD5Value blockChecksum;
    /**
     * Kept as the array passed to the builder, not a copy; getBlockData returns that same array.
     */
    private final byte[] blockData;

    private PlanEventExternalPayloadBlock(Builder builder)
    {
        this.sourceLength = builder.sourceLength;
        this.sourceChecksum = builder.sourceChecksum;
        this.blockType = builder.blockType;
        this.blockLength = builder.blockLength;
        this.blockChecksum = builder.blockChecksum;
        this.blockData = builder.blockData;
    }

    public int getSourceLength()
    {
        return sourceLength;
    }

    public MD5Value getSourceChecksum()
    {
        return sourceChecksum;
    }

    public byte getBlockType()
    {
        return blockType;
    }

    public int getBlockLength()
    {
        return blockLength;
    }

    public MD5Value getBlockChecksum()
    {
        return blockChecksum;
    }

    public byte[] getBlockData()
    {
        return blockData;
    }

    /**
     * blockData is left out, so only the block's length and checksum show up in logs.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("PlanEventExternalPayloadBlock [sourceLength=");
        sb.append(sourceLength);
        sb.append(", sourceChecksum=");
        sb.append(sourceChecksum);
        sb.append(", blockType=");
        sb.append(blockType);
        sb.append(", blockLength=");
        sb.append(blockLength);
        sb.append(", blockChecksum=");
        sb.append(blockChecksum);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Not synchronized: with-methods overwrite and chain, and build can run repeatedly on the
     * current values.
     */
    public static class Builder
    {
        private int sourceLength;
        private MD5Value sourceChecksum;
        private byte blockType;
        private int blockLength;
        private MD5Value blockChecksum;
        private byte[] blockData;

        public Builder withSourceLength(int sourceLength)
        {
            this.sourceLength = sourceLength;
            return this;
        }

        public Builder withSourceChecksum(MD5Value sourceChecksum)
        {
            this.sourceChecksum = sourceChecksum;
            return this;
        }

        public Builder withBlockType(byte blockType)
        {
            this.blockType = blockType;
            return this;
        }

        public Builder withBlockLength(int blockLength)
        {
            this.blockLength = blockLength;
            return this;
        }

        public Builder withBlockChecksum(MD5Value blockChecksum)
        {
            this.blockChecksum = blockChecksum;
            return this;
        }

        public Builder withBlockData(byte[] blockData)
        {
            this.blockData = blockData;
            return this;
        }

        public PlanEventExternalPayloadBlock build()
        {
            validate();
            return new PlanEventExternalPayloadBlock(this);
        }

        /**
         * Every numeric field must be strictly positive, so any that was never set fails at its
         * default of 0 with IllegalArgumentException; a missing reference fails with
         * NullPointerException.
         */
        private void validate()
        {
            Preconditions.checkArgument(sourceLength > 0, "sourceLength should be set");
            Preconditions.checkNotNull(sourceChecksum, "sourceChecksum may not be null");
            // byte is signed, so a type code such as (byte) 0x80, which is -128, is rejected along
            // with 0.
            Preconditions.checkArgument(blockType > 0, "blockType should be set");
            // blockLength is not compared with blockData.length or sourceLength; each value is
            // checked only on its own.
            Preconditions.checkArgument(blockLength > 0, "blockLength should be set");
            Preconditions.checkNotNull(blockChecksum, "blockChecksum may not be null");
            Preconditions.checkNotNull(blockData, "blockData may not be null");
        }
    }
}
