package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Base for file history records that are read from compressed bytes in one of several data format
 * versions.
 */
public abstract class AFileHistory implements Serializable {
    private static final long serialVersionUID = -3858083264177927227L;
    private static final Logger log = LoggerFactory.getLogger(AFileHistory.class);

    /**
     * Marks data of version 1 or later. Version 0 data starts directly with the file id bytes.
     */
    protected static final short RECORD_INDICATOR = 4242;

    public static final short DATA_FORMAT_VERSION_0 = 0;

    public static final short DATA_FORMAT_VERSION_1 = 1;

    public static final short DATA_FORMAT_VERSION_2 = 2;

    public static final short CURRENT_DATA_FORMAT_VERSION = DATA_FORMAT_VERSION_2;

    private FileId fileId;

    // checksum of the file's manifest entry, present from data format version 2
    private MD5Value fileManifestEntryChecksum;

    public AFileHistory() {
        super();
    }

    protected AFileHistory(FileId fileId) {
        this.fileId = fileId;
    }

    /**
     * initialize this AFileHistory with the bytes
     * 
     * @param bytes
     * @return Init with ByteBuffer from bytes, past processed data set in decompressed buffer, and identified data
     *         format version
     * @throws IOException
     */
    protected Init init(byte[] bytes) throws IOException {

        ByteBuffer buf = null;

        if (CompressUtility.isGzip(bytes))
            try {
                buf = ByteBuffer.wrap(CompressUtility.decompressGzip(bytes));
            } catch (CompressionIOException e) {
                // A gzip failure is only logged; the same bytes are then tried as zlib.
                log.warn("CompressionIOException using GZIP unzip, trying inflate! " + e.getCause());
            }

        if (buf == null)
            buf = CompressUtility.decompressZlib(ByteBuffer.wrap(bytes));

        short dataFormatVersion = DATA_FORMAT_VERSION_2;

        int originalPos = buf.position();

        // If the data has no indicator, these two bytes belong to the file id, so the position is
        // restored below.
        short indicator = buf.getShort();
        if (indicator == RECORD_INDICATOR) {
            // v1+ AFileHistory are indicated by the presence of a "4242" indicator, followed by the dataFormatVersion
            // short value
            dataFormatVersion = buf.getShort();
        } else {
            // pre-v1 AFileHistory have no indicator or version flag for v0
            dataFormatVersion = DATA_FORMAT_VERSION_0;
            buf.position(originalPos);
        }

        fileId = new FileId(MD5Value.getMD5Bytes(buf));

        // Older formats do not store the checksum, so the field keeps its earlier value, which is
        // null on a new instance.
        if (dataFormatVersion >= DATA_FORMAT_VERSION_2) {
            fileManifestEntryChecksum = MD5Value.getNullableMD5Bytes(buf);
        }

        return new Init(buf, dataFormatVersion);
    }

    /**
     * special case initialize this AFileHistory with the bytes. pre-data format version 0 data
     * 
     * @param bytes
     * @return Init with ByteBuffer from bytes, past processed data set in decompressed buffer, and identified data
     *         format version
     * @throws IOException
     */
    protected Init initVersion0(byte[] bytes) throws IOException {

        ByteBuffer buf = ByteBuffer.wrap(CompressUtility.decompressGzip(bytes));

        fileId = new FileId(MD5Value.getMD5Bytes(buf));

        return new Init(buf, DATA_FORMAT_VERSION_0);
    }

    // ////////////////////////////// C L A S S A C C E S S O R S

    public FileId getFileId() {
        return fileId;
    }

    public MD5Value getFileManifestEntryChecksum() {
        return fileManifestEntryChecksum;
    }

    public void setFileManifestEntryChecksum(MD5Value fileManifestEntryChecksum) {
        this.fileManifestEntryChecksum = fileManifestEntryChecksum;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("AFileHistory[");
        buffer.append(", fileId = ").append(fileId);
        buffer.append(", fileManifestEntryChecksum = ").append(fileManifestEntryChecksum);
        buffer.append("]");
        return buffer.toString();
    }

    // ////////////////////////////// I N N E R C L A S S E S

    protected class Init {
        protected ByteBuffer buf;

        protected short dataFormatVersion = DATA_FORMAT_VERSION_2;

        public Init(ByteBuffer buf, short dataFormatVersion) {
            super();
            this.buf = buf;
            this.dataFormatVersion = dataFormatVersion;
        }

        @Override
        public String toString() {
            return "Init:dataFormatVersion=" + dataFormatVersion;
        }
    }

}
