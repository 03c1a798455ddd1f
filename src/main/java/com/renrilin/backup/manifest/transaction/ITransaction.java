package com.renrilin.backup.manifest.transaction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A fixed-size manifest transaction. Its type byte selects the subclass used to decode the bytes.
 */
public interface ITransaction {

    /**
     * Returns the transaction type id of this transaction
     * @return the transaction type id of this transaction
     */
    byte getTxType();

    /**
     * Returns the MD5 checksum of this transaction.
     * @return the MD5 checksum of this transaction
     */
    MD5Value getTxChecksum();

    /**
     * Setting a null checksum makes isRemoved report true.
     */
    void setTxChecksum(MD5Value txChecksum);

    /**
     * Returns the timestamp of this transaction.
     * @return the timestamp
     */
    long getTimestamp();

    /**
     * Returns the FileId of the Entry that this transaction is about
     * @return the FileId of the Entry that this transaction is about
     */
    FileId getFileId();

    /**
     * Returns true if the transaction is flagged as removed, false otherwise.
     * @return true if the transaction is flagged as removed, false otherwise
     */
    boolean isRemoved();

    /**
     * Returns a buffer already flipped, with position 0 and limit at the end of the record.
     */
    ByteBuffer toByteBuffer();
}
