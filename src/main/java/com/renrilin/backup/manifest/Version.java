/*
 * Models one historical version of a file: when it was recorded, the source's last-modified time,
 * its length, its checksum and a file-type byte. A version is filled from a File or FileStat, a
 * copy, a fixed 41-byte record or a protobuf message. It can be written back out as the same
 * 41-byte record, a comma-separated line or a protobuf message. Deletion is stored as the DELETED
 * checksum, so isDeleted simply compares checksums. Ordering is by timestamp first and checksum
 * second, which sorted collections such as VersionSet depend on.
 */
package com.renrilin.backup.manifest;

import com.renrilin.archive.IBasicVersion;
import com.renrilin.crypto.MD5Value;
import com.renrilin.os.file.FileStat;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * A basic historical file version.
 * </p>
 */
public class Version implements IBasicVersion, Comparable<Version>, Serializable, IProtobufSerializable {

    private static final long serialVersionUID = -5949771809843897284L;

    /**
     * Sentinel checksum stored by deleted(); isDeleted() detects a deleted version by equality
     * with it, not by a separate flag.
     */
    public static final MD5Value DELETED = new MD5Value(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 });

    /**
     * The number of bytes the version data portion of a file history record occupies.
     */
    public static final int RECORD_LENGTH = 8 + 8 + 8 + 16 + 1;

    /**
     * Stays -1 for a default-constructed version unless fromProtobuf finds a timestamp field or
     * setTimestamp is called.
     */
    private long timestamp = -1;
    private long sourceLastModified;
    private long sourceLength;
    private MD5Value sourceChecksum;
    private byte fileType;

    public Version() {
    }

    public Version(long timestamp, long sourceLastModified, long sourceLength, MD5Value sourceChecksum, byte fileType) {
        this.timestamp = timestamp;
        this.sourceLastModified = sourceLastModified;
        this.sourceLength = sourceLength;
        this.sourceChecksum = sourceChecksum;
        this.fileType = fileType;
    }

    /**
     * The checksum is left null here and must be set separately. Length is taken only for regular
     * or resource files, so a directory or symlink keeps length 0.
     */
    public Version(long timestamp, File sourceFile) {
        this.timestamp = timestamp;
        this.sourceLastModified = sourceFile.lastModified();
        this.fileType = FileStat.getFileType(sourceFile);
        if (FileStat.isFile(fileType) || FileStat.isResourceFile(fileType)) {
            this.sourceLength = sourceFile.length();
        }
    }

    public Version(long timestamp, FileStat fileStat) {
        this.timestamp = timestamp;
        this.sourceLastModified = fileStat.lastModified();
        this.fileType = fileStat.getFileType();
        if (fileStat.isFile() || fileStat.isResourceFile()) {
            this.sourceLength = fileStat.length();
        }
    }

    /**
     * Field-by-field copy; the MD5Value reference is shared, not duplicated.
     */
    public Version(Version another) {
        this.timestamp = another.timestamp;
        this.sourceLastModified = another.sourceLastModified;
        this.sourceLength = another.sourceLength;
        this.sourceChecksum = another.sourceChecksum;
        this.fileType = another.fileType;
    }

    public Version(byte bytes[]) {
        this(ByteBuffer.wrap(bytes));
    }

    public Version(ByteBuffer buf) {
        this(2, buf);
    }

    /**
     * Reads the fields in the same order toVersionBytes writes them, so the buffer must sit at the
     * start of a record. It is left just past the file-type byte, where VersionData and
     * VersionHistory continue reading.
     */
    public Version(int dataFormatVersion, ByteBuffer buf) {
        this.timestamp = buf.getLong();
        this.sourceLastModified = buf.getLong();
        this.sourceLength = buf.getLong();
        this.sourceChecksum = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf, true));
        this.fileType = buf.get();
    }

    /** {@inheritDoc} */
    public long getVersionTimestamp() {
        return getTimestamp();
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSourceLastModified(long sourceLastModified) {
        this.sourceLastModified = sourceLastModified;
    }

    public long getSourceLastModified() {
        return this.sourceLastModified;
    }

    public long getSourceLength() {
        return this.sourceLength;
    }

    public MD5Value getSourceChecksum() {
        return this.sourceChecksum;
    }

    public void setSourceChecksum(MD5Value sourceChecksum) {
        this.sourceChecksum = sourceChecksum;
    }

    /** {@inheritDoc} */
    public boolean isDeleted() {
        // A null checksum, as on a version built from a File, counts as not deleted.
        return is(sourceChecksum, DELETED);
    }

    protected boolean is(MD5Value value, MD5Value type) {
        return value == null ? false : value.equals(type);
    }

    /**
     * Marks the version as being deleted.
     */
    public void deleted(long timestamp) {
        // Overwrites the whole record: the length becomes 0 and last-modified takes the deletion
        // time. A deleted version therefore adds nothing to VersionHistory.getTotalSourceSize.
        this.timestamp = timestamp;
        this.sourceChecksum = DELETED;
        this.sourceLength = 0;
        this.sourceLastModified = timestamp;
    }

    /**
     * @see FileStat#getFileType(File)
     */
    public byte getFileType() {
        return fileType;
    }

    void setFileType(byte fileType) {
        this.fileType = fileType;
    }

    public boolean isFile() {
        return FileStat.isFile(fileType);
    }

    public boolean isDirectory() {
        return FileStat.isDirectory(fileType);
    }

    public boolean isSymlink() {
        return FileStat.isSymlink(fileType);
    }

    public boolean isResourceFile() {
        return FileStat.isResourceFile(fileType);
    }

    public boolean isSpecialFile() {
        return FileStat.isSpecialFile(fileType);
    }

    public int compareTo(Version another) {
        long tz1 = this.getTimestamp();
        long tz2 = another.getTimestamp();
        // Explicit three-way comparison of the longs. For example, timestamps 1000 and 2000 give
        // -1, and equal timestamps fall through to the checksum tie-break.
        int compare = tz1 < tz2 ? -1 : (tz1 == tz2 ? 0 : 1);

        if (compare == 0) {
            // Two versions with the same timestamp and checksum compare equal. A TreeSet, as in
            // VersionSet, keeps only one of them.
            compare = this.getSourceChecksum().compareTo(another.getSourceChecksum());
        }

        return compare;
    }

    /**
     * Writes exactly RECORD_LENGTH bytes starting at the buffer's current position and advances
     * it. VersionData.toVersionDataBytes relies on this to append its own fields right after.
     */
    final void toVersionBytes(ByteBuffer buf) {
        buf.putLong(this.timestamp);
        buf.putLong(this.sourceLastModified);
        buf.putLong(this.sourceLength);
        buf.put(MD5Value.toNullBytes(this.sourceChecksum));
        buf.put(this.fileType);
    }

    public int toVersionBytesLength() {
        return RECORD_LENGTH;
    }

    public final byte[] toVersionBytes() {
        // Sized exactly to one record, so the backing array returned below is the full record with
        // no spare bytes.
        ByteBuffer buf = ByteBuffer.allocate(RECORD_LENGTH);

        toVersionBytes(buf);

        return buf.array();
    }

    public static Object[] toBytes(Collection<Version> versions) {
        // A null collection yields an empty array rather than null. Each element is a separate
        // 41-byte array, kept as Object to match fromBytesToTarget.
        Object[] byteArrays = new Object[versions == null ? 0 : versions.size()];

        if (versions != null) {
            int i = 0;
            for (Iterator<Version> it = versions.iterator(); it.hasNext(); ) {
                Version version = it.next();
                byteArrays[i] = version.toVersionBytes();
                i++;
            }
        }

        return byteArrays;
    }

    public static List<Version> fromBytes(Object[] byteArrays) {
        List<Version> versions = new ArrayList<Version>(byteArrays.length);
        fromBytesToTarget(byteArrays, versions);
        return versions;
    }

    /**
     * Each element must be a byte[], or the cast throws ClassCastException. Records are decoded
     * with the default format through Version(byte[]). Elements are added in array order, so the
     * target's own ordering or de-duplication applies.
     */
    public static void fromBytesToTarget(Object[] byteArrays, Collection<Version> target) {
        for (Object element : byteArrays) {
            byte byteArray[] = (byte[]) element;
            target.add(new Version(byteArray));
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("Version[");
        buffer.append("timestamp = ").append(this.timestamp);
        buffer.append(", sourceLastModified = ").append(this.sourceLastModified);
        buffer.append(", sourceLength = ").append(this.sourceLength);
        buffer.append(", sourceChecksum = ").append(this.sourceChecksum);
        buffer.append(", fileType = ").append(this.fileType);
        buffer.append("]");

        return buffer.toString();
    }

    /**
     * Same five fields as toString in the same order, joined with commas and no labels. A null
     * checksum prints as "null".
     */
    public String toFMFRecordString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(this.timestamp);
        buffer.append(",").append(this.sourceLastModified);
        buffer.append(",").append(this.sourceLength);
        buffer.append(",").append(this.sourceChecksum);
        buffer.append(",").append(this.fileType);

        return buffer.toString();
    }

    public void fromProtobuf(Message message) throws ProtoException {
        // Rejects null and any message that is not a LegacyStructure.Version before casting.
        if (message == null || !(message instanceof LegacyStructure.Version)) {
            throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        LegacyStructure.Version protoMessage = (LegacyStructure.Version) message;

        // Only fields present in the message overwrite this object. Absent fields keep their
        // current values, for example the -1 timestamp of a default-constructed version.
        if (protoMessage.hasTimeStamp()) {
            timestamp = protoMessage.getTimeStamp();
        }

        if (protoMessage.hasSourceLastModified()) {
            sourceLastModified = protoMessage.getSourceLastModified();
        }

        if (protoMessage.hasSourceLength()) {
            sourceLength = protoMessage.getSourceLength();
        }

        if (protoMessage.hasSourceChecksum()) {
            sourceChecksum = new MD5Value(protoMessage.getSourceChecksum().toByteArray());
        }

        // The file type is carried as a byte string; only its first byte is used, and an empty
        // string leaves fileType unchanged.
        if (protoMessage.hasFileType() && protoMessage.getFileType().size() > 0) {
            fileType = protoMessage.getFileType().byteAt(0);
        }

    }

    public Message toProtobuf() {
        LegacyStructure.Version.Builder builder = LegacyStructure.Version.newBuilder();
        builder.setTimeStamp(timestamp);
        builder.setSourceLastModified(sourceLastModified);
        builder.setSourceLength(sourceLength);

        if (sourceChecksum != null) {
            // The checksum field is omitted when no checksum is set, so fromProtobuf will then
            // leave sourceChecksum unchanged.
            builder.setSourceChecksum(ByteString.copyFrom(sourceChecksum.array()));
        }

        builder.setFileType(ByteString.copyFrom(new byte[] { fileType }));
        // The attribute flags are derived from fileType through the is* methods. They duplicate
        // information already carried by the file-type byte.
        LegacyStructure.FileAttributes.Builder fileAttrBuilder = LegacyStructure.FileAttributes.newBuilder();
        fileAttrBuilder.setIsFile(isFile());
        fileAttrBuilder.setIsDirectory(isDirectory());
        fileAttrBuilder.setIsSymlink(isSymlink());
        fileAttrBuilder.setIsResourceFile(isResourceFile());
        fileAttrBuilder.setIsSpecialFile(isSpecialFile());
        assert fileAttrBuilder.isInitialized();
        builder.setFileAttributes(fileAttrBuilder.build());

        assert builder.isInitialized();

        return builder.build();

    }

    public void populateReportEntry(FMFReportEntry.FMFReportEntryBuilder info) {
        info.setTimestamp(this.timestamp).setSourceLastModified(this.sourceLastModified).setSourceLength(this.sourceLength)
                .setSourceChecksum(this.sourceChecksum.toString()).setFileType(this.fileType);
    }

}
