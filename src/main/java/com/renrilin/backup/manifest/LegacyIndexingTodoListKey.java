package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;
import com.google.common.primitives.Longs;

import java.util.Arrays;

/**
 * Key of the indexing todo list: version timestamp followed by the file id.
 */
public class LegacyIndexingTodoListKey {

    private static final int LONG_BYTES = 8;

    /*
     * First eight bytes of key are the timestamp, stored so that keys sort in descending timestamp order.
     */
    public final long versionTs;

    public final FileId fileId;

    /**
     * Eight timestamp bytes plus the file id bytes; deserialize assumes the file id fills bytes 8
     * through 23.
     */
    static final int SIZE = 24;

    public LegacyIndexingTodoListKey(FileId fileId, long versionTs) {
        super();
        this.versionTs = versionTs;
        this.fileId = fileId;
    }

    static LegacyIndexingTodoListKey deserialize(ByteArray keyBytes) {
        // The copy keeps the in-place byte translation from changing the array backing the
        // caller's ByteArray.
        long versionTs = bytesToVersionTs(Arrays.copyOfRange(keyBytes.array(), 0, LONG_BYTES));
        FileId fileId = new FileId(Arrays.copyOfRange(keyBytes.array(), LONG_BYTES, SIZE));
        return new LegacyIndexingTodoListKey(fileId, versionTs);
    }

    ByteArray serialize() {
        return new ByteArray(versionTsToBytes(this.versionTs), this.fileId.array());
    }

    private static byte[] versionTsToBytes(long versionTs) {
        final byte[] bytes = Longs.toByteArray(versionTs);
        translateVersionTsBytes(bytes);
        return bytes;
    }

    /**
     * Reverses the byte transform before decoding, so a key read back from the index yields the
     * same timestamp it was written with.
     */
    private static long bytesToVersionTs(byte[] bytes) {
        translateVersionTsBytes(bytes);
        return Longs.fromByteArray(bytes);
    }

    /* Make the longs count backwards to achieve reverse ordering by using the max byte values */
    private static void translateVersionTsBytes(byte[] bytes) {
        for (int i = 0; i < LONG_BYTES; i++) {
            bytes[i] = (byte) (Byte.MAX_VALUE - bytes[i]);
        }
    }

    @Override
    public String toString() {
        return "LegacyIndexingTodoListKey [versionTs=" + this.versionTs + ", fileId=" + this.fileId + "]";
    }

}
