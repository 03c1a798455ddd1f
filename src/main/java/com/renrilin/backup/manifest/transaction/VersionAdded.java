/*
 * Header-only transaction of type 0 about the file named by its FileId, encoded through
 * DefaultTransaction. Instances order by timestamp and then by FileId, so two additions with the
 * same timestamp compare equal only if their FileIds do too.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class VersionAdded extends DefaultTransaction implements Comparable<VersionAdded> {

    private static final long  serialVersionUID = 5694869317121205982L;

    /**
     * The transaction type id for an added version transaction.
     */
    public static final byte TYPE             = 0;

    public VersionAdded(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public VersionAdded(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public VersionAdded(final ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return VersionAdded.TYPE;
    }

    @Override
    public int compareTo(final VersionAdded another) {
        long tz1 = getTimestamp();
        long tz2 = another.getTimestamp();
        // Three-way timestamp comparison that cannot overflow, unlike subtracting the two longs.
        int compare = tz1 < tz2 ? -1 : (tz1 == tz2 ? 0 : 1);

        // Now let's use the FileIds
        if (compare == 0) {
            // Ties on timestamp fall back to FileId's own ordering.
            compare = getFileId().compareTo(another.getFileId());
        }
        return compare;
    }

}
