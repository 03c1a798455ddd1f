/*
 * Base of every manifest transaction: it holds the common header (type, MD5 checksum, timestamp,
 * FileId) and converts it to and from a fixed 53-byte record. toByteBuffer writes the header in
 * that order, calls the abstract hook so the subclass can append its fields, and then flips the
 * buffer. The ByteBuffer constructor reads the header in the same order and leaves the position
 * where the subclass constructor continues. A transaction counts as removed when its checksum is
 * the null MD5 value, which removed() sets.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.io.Serializable;
import java.nio.ByteBuffer;

public abstract class Transaction implements Serializable, ITransaction {

    static final long  serialVersionUID = -6728217032067453633L;

    /**
     * Null for transactions built from a timestamp until setTxChecksum is called. removed() later
     * replaces it with the null MD5 value that isRemoved checks.
     */
    private MD5Value   txChecksum;

    // -1 until a timestamp is set
    private long       timestamp        = -1;

    private final FileId fileId;

    public Transaction(FileId fileId) {
        this.fileId = fileId;
    }

    public Transaction(long timestamp, FileId fileId) {
        this.timestamp = timestamp;
        this.fileId = fileId;
    }

    /**
     * Reads the type byte and discards it, so the caller must choose the subclass from that byte
     * before calling.
     */
    public Transaction(ByteBuffer buf) {
        // txType
        buf.get();

        // MD5
        txChecksum = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf, true));

        // Timestamp
        timestamp = buf.getLong();

        // FileId
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.transaction.ITransaction#getTxType()
     */
    @Override
    public abstract byte getTxType();

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.transaction.ITransaction#getTxChecksum()
     */
    @Override
    public MD5Value getTxChecksum() {
        return txChecksum;
    }

    @Override
    public void setTxChecksum(MD5Value txChecksum) {
        this.txChecksum = txChecksum;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.transaction.ITransaction#getTimestamp()
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.transaction.ITransaction#getFileId()
     */
    @Override
    public FileId getFileId() {
        return fileId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.manifest.transaction.ITransaction#isRemoved()
     */
    @Override
    public boolean isRemoved() {
        return isRemoved(txChecksum);
    }

    /**
     * Works on a bare checksum, so a caller can test it without building a Transaction.
     */
    public static boolean isRemoved(MD5Value txChecksum) {
        return MD5Value.isNull(txChecksum);
    }

    public void removed() {
        txChecksum = new MD5Value(MD5Value.NULL);
    }

    public byte[] toBytes() {
        // array() returns the whole 53-byte backing array whatever limit flip set, so any bytes
        // the subclass did not write come back as zeros.
        return toByteBuffer().array();
    }

    /**
     * Writing more than 53 bytes throws BufferOverflowException, so the subclass part must fit in
     * what the header leaves. The flip sets the limit to the bytes written and resets the position
     * to zero for the reader.
     */
    @Override
    public ByteBuffer toByteBuffer() {
        // fixed-length entry
        ByteBuffer buf = ByteBuffer.allocate(53);

        // Tx type
        buf.put(getTxType());

        // txChecksum
        buf.put(MD5Value.toNullBytes(txChecksum));

        // timestamp
        buf.putLong(timestamp);

        // fileId
        buf.put(fileId.array());

        // Subclass specific
        toByteBuffer(buf);

        // reset position to 0 before sending back
        buf.flip();

        return buf;
    }

    /**
     * Subclass hook: writes only the fields after the header, in the order that the subclass's
     * ByteBuffer constructor reads them.
     */
    protected abstract void toByteBuffer(ByteBuffer buf);

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("txType= ").append(getTxType());
        buffer.append(", txChecksum = ").append(txChecksum);
        buffer.append(", timestamp = ").append(timestamp);
        buffer.append(", fileId = ").append(fileId);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Comma-separated header fields with no closing bracket; each subclass appends its own fields
     * and then the "]".
     */
    public String toTLRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getTxType());
        buffer.append(",").append(txChecksum);
        buffer.append(",").append(timestamp);
        buffer.append(",").append(fileId);
        return buffer.toString();
    }
}
