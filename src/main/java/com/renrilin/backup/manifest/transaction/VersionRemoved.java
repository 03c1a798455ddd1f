/*
 * Header-only transaction of type 7 about the file named by its FileId, encoded through
 * DefaultTransaction. Like VersionAdded it orders by timestamp and then by FileId, so records with
 * equal timestamps are told apart by FileId.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class VersionRemoved extends DefaultTransaction implements Comparable<VersionRemoved> {

    private static final long  serialVersionUID = 5694869317121205982L;
    public static final byte TYPE             = 7;

    public VersionRemoved(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public VersionRemoved(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public VersionRemoved(final ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return VersionRemoved.TYPE;
    }

    @Override
    public int compareTo(final VersionRemoved another) {
        long tz1 = getTimestamp();
        long tz2 = another.getTimestamp();
        // Explicit three-way test; subtracting the longs could overflow and flip the sign.
        int compare = tz1 < tz2 ? -1 : (tz1 == tz2 ? 0 : 1);

        // Now let's use the FileIds
        if (compare == 0) {
            compare = getFileId().compareTo(another.getFileId());
        }
        return compare;
    }

}
