/*
 * Keeps the versions of one file in insertion order and answers lookups by exact timestamp,
 * newest-at-or-before a time, or last added. When built from bytes, it parses full VersionData
 * records but keeps only their Version part, skipping the block data. Every public method
 * synchronizes on the instance, and readers receive copies of the list, not the list itself.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * This class manages an ordered list of historical versions for a file.
 * </p>
 */
public class VersionHistory extends AFileHistory {

    private static final Logger log = LoggerFactory.getLogger(VersionHistory.class);

    private static final long serialVersionUID = -698101937888719913L;

    private final ArrayList<Version> versions = new ArrayList<Version>();

    public VersionHistory(FileId fileId) {
        super(fileId);
    }

    /**
     * If parsing with the detected format fails with anything other than IOException, the bytes
     * are parsed again as format 0. The list is cleared first so versions added by the failed
     * attempt are not kept twice.
     */
    public VersionHistory(byte[] bytes) throws Exception {
        super();

        Init init = null;
        try {
            init = super.init(bytes);
            build(init);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            log.trace("Exception building VersionHistory, build as version 0! e=" + e);
            versions.clear();
            init = super.initVersion0(bytes);
            build(init);
        }

    }

    /**
     * Each iteration consumes one whole VersionData record and keeps only its Version part. For
     * format 2 with three block entries: 41 bytes for the version, 2 + 8 + 16 skipped, a 4-byte
     * count of 3, then 24 bytes skipped, 95 in total.
     */
    private void build(Init init) throws Exception {
        ByteBuffer buf = init.buf;

        while (buf.hasRemaining()) {
            addVersion(new Version(init.dataFormatVersion, buf));
            // Version data
            buf.position(buf.position() + 2);
            if (init.dataFormatVersion >= 1) {
                buf.position(buf.position() + 8);
                if (init.dataFormatVersion >= 2) {
                    buf.position(buf.position() + 16);
                }
            }
            // Block info
            int num = buf.getInt();
            buf.position(buf.position() + num * 8);
        }
    }

    public synchronized void addVersion(Version version) {
        // Appends without sorting or removing duplicates; list order is arrival order.
        versions.add(version);
    }

    public synchronized Version getVersion(long timestamp) {
        // Linear scan; the first version with exactly this timestamp wins.
        for (Version version : versions) {
            if (version.getTimestamp() == timestamp) {
                return version;
            }
        }

        return null;
    }

    /**
     * @return the most recent version. May be null.
     */
    public synchronized Version getLastVersion() {
        if (versions.size() > 0) {
            try {
                // Returns the version added last, which is not necessarily the one with the
                // greatest timestamp.
                return versions.get(versions.size() - 1);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the latest version no later than one second after the time supplied. A timestamp of 0 returns the
     * latest version.
     * 
     * @return version
     */
    public synchronized Version getClosestVersion(final long timestamp) {
        return getClosest(timestamp, false);
    }

    /**
     * Returns the latest version no later than one second after the time supplied, skipping versions where the file
     * is "deleted".
     * 
     * @param timestamp
     * @return version
     */
    public synchronized Version getClosestNonDeletedVersion(final long timestamp) {
        return getClosest(timestamp, true);
    }

    private Version getClosest(final long timestamp, final boolean nonDeleted) {
        // Sorts a copy, newest first, so the first version that passes the filters is the latest
        // acceptable one.
        final List<Version> sortedCopy = getAllVersions();
        Collections.sort(sortedCopy, new ReverseVersionComparator());

        for (Version version : sortedCopy) {
            // Skips deleted versions when nonDeleted is set, and versions more than 1000 past the
            // requested timestamp unless it is 0. For example, a request for 5000 over timestamps
            // 6500, 5800 and 4000 skips 6500 and returns 5800.
            if ((nonDeleted && (!nonDeleted || version.isDeleted())) || (timestamp != 0 && version.getTimestamp() > timestamp + 1000)) {
                continue;
            }

            return version;
        }

        return null;
    }

    /**
     * Inverse of Version.compareTo: later timestamps first, then equal timestamps by descending
     * checksum.
     */
    private static final class ReverseVersionComparator implements Comparator<Version> {
        public int compare(Version o1, Version o2) {
            long tz1 = o1.getTimestamp();
            long tz2 = o2.getTimestamp();
            int compare = tz1 < tz2 ? 1 : (tz1 == tz2 ? 0 : -1);
            if (compare == 0) {
                compare = o2.getSourceChecksum().compareTo(o1.getSourceChecksum());
            }
            return compare;
        }
    }

    /**
     * @return a copy of the list of all versions
     */
    public synchronized ArrayList<Version> getAllVersions() {
        return new ArrayList<Version>(versions);
    }

    public synchronized long getTotalSourceSize() {
        long sourceSize = 0;

        for (Version version : versions) {
            // Sums lengths across all versions; deleted versions have length 0.
            sourceSize += version.getSourceLength();
        }

        return sourceSize;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("VersionHistory[");
        buffer.append(super.toString());
        buffer.append(", #versions = ").append(versions.size());
        buffer.append("]");

        return buffer.toString();
    }

}
