/*
 * Extends Version with the block-level data of a stored file version: a handler id, a metadata
 * block number, a checksum over the source blocks and an array of block-info longs. A record is
 * the 41-byte Version part followed by these fields and a length-prefixed list of longs. Reading
 * depends on the data format version, with older formats lacking some fields. Writing always emits
 * the full layout.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <p>
 * A historical file version with block data.
 * </p>
 */
public class VersionData extends Version implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(VersionData.class);

    private static final long serialVersionUID = -7498979818024073975L;

    /**
     * The number of bytes the fixed portion, including the version bytes, of a file history record with version data occupies.
     * <ul>
     *  <li>Version: 41 bytes</li>
     *  <li>Handler id: 2 bytes</li>
     *  <li>Metadata block number: 8 bytes</li>
     *  <li>Source block checksum: 16 bytes</li>
     *  <li>Block info length: 4 bytes</li>
     * </ul>
     */
    static final int FIXED_PORTION_SIZE = RECORD_LENGTH + 2 + 8 + 16 + 4;

    /**
     * Same value as the default metadataBlockNumber, so a record read in format 0 reports no
     * metadata block.
     */
    public static final int NO_METADATA = -1;

    private short handlerId = -1;
    private long metadataBlockNumber = -1;
    private final MD5Value sourceBlocksChecksum;

    private long[] blockInfo;

    public VersionData(Version version, short handlerId, long metadataBlockNumber, MD5Value sourceBlocksChecksum, long[] blockInfo) {
        super(version);
        this.handlerId = handlerId;
        this.metadataBlockNumber = metadataBlockNumber;
        this.sourceBlocksChecksum = sourceBlocksChecksum;
        this.blockInfo = blockInfo;
    }

    public VersionData(ByteBuffer buf) {
        this(2, buf);
    }

    /**
     * Format 0 has only the handler id and block list. Format 1 adds the metadata block number,
     * and format 2 adds the source-blocks checksum. Fields a format lacks keep their initializer
     * values (-1, or a null checksum). The buffer must be positioned at the start of the Version
     * part.
     */
    public VersionData(int dataFormatVersion, ByteBuffer buf) {
        super(dataFormatVersion, buf);
        handlerId = buf.getShort();
        if (dataFormatVersion >= 1) {
            metadataBlockNumber = buf.getLong();
        }
        if (dataFormatVersion >= 2) {
            sourceBlocksChecksum = MD5Value.getNullableMD5Bytes(buf);
        } else {
            sourceBlocksChecksum = null;
        }
        // The count is read from the data itself. A large value makes the allocation fail, so the
        // count and buffer are logged before the error is rethrown unchanged.
        int num = buf.getInt();
        try {
            blockInfo = new long[num];
        } catch (OutOfMemoryError oome) {
            log.warn("Caught OutOfMemoryError; dataFormatVersion={}, num={}, buf={}", dataFormatVersion, num, buf, oome);
            throw (oome);
        }
        for (int i = 0; i < blockInfo.length; i++) {
            blockInfo[i] = buf.getLong();
        }
    }

    /**
     * Handler id value.
     */
    public short getHandlerId() {
        return handlerId;
    }

    /**
     * Block number for the file's metadata block.
     */
    public long getMetadataBlockNumber() {
        return metadataBlockNumber;
    }

    public MD5Value getSourceBlocksChecksum() {
        return sourceBlocksChecksum;
    }

    /**
     * Block info array.
     */
    public long[] getBlockInfo() {
        return blockInfo;
    }

    public boolean isEmpty() {
        // A null array and a zero-length array both count as empty.
        return blockInfo == null ? true : blockInfo.length == 0;
    }

    public int toVersionDataBytesLength() {
        int num = blockInfo != null ? blockInfo.length : 0;
        // For example, three block-info entries give 71 + 3 * 8 = 95 bytes.
        return FIXED_PORTION_SIZE + num * 8;
    }

    final byte[] toVersionDataBytes() {
        ByteBuffer buf = ByteBuffer.allocate(this.toVersionDataBytesLength());

        toVersionDataBytes(buf);

        buf.flip();
        return buf.array();
    }

    /**
     * Always writes the format-2 layout, whatever format the object was read from. A null block
     * array is written as a count of 0, so reading it back yields an empty array rather than null.
     */
    public final void toVersionDataBytes(ByteBuffer buf) {
        super.toVersionBytes(buf);

        buf.putShort(handlerId);
        buf.putLong(metadataBlockNumber);
        buf.put(MD5Value.toNullBytes(sourceBlocksChecksum));

        buf.putInt(blockInfo != null ? blockInfo.length : 0);
        if (blockInfo != null && blockInfo.length > 0) {
            for (int i = 0; i < blockInfo.length; i++) {
                long info = blockInfo[i];
                buf.putLong(info);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("VersionData[");
        b.append(super.toString());
        b.append(", handlerId = ").append(handlerId);
        b.append(", metadataBlockNumber = ").append(metadataBlockNumber);
        b.append(", sourceBlocksChecksum = ").append(sourceBlocksChecksum);
        b.append(", #blockInfo = ").append(blockInfo != null ? blockInfo.length : 0);
        b.append("]");
        return b.toString();
    }

    public String toDebugString() {
        StringBuilder b = new StringBuilder();
        b.append(toString());
        // Unlike toString, which prints only the entry count, this appends every block-info value.
        b.append("::").append(Arrays.toString(blockInfo));
        return b.toString();
    }

}
