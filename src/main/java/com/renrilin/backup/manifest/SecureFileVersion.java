/*
 * Pairs an encrypted backup file entry with a version, and converts that pair to and from several
 * forms: a flat byte layout (backup file bytes followed by version bytes), a protobuf message, an
 * FMF record string, a report entry, and a decrypted FileVersion built with the supplied ciphers.
 * Instances sort by backup file first and version second. The static helpers therefore turn a
 * collection into an array of byte arrays, and back into a sorted TreeSet in which entries that
 * compare equal collapse to one. The buffer constructor and toBytes(ByteBuffer, boolean) must
 * agree on field order.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.path.FileId;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.TreeSet;

public class SecureFileVersion implements IFileVersion, Comparable<SecureFileVersion>, Serializable,
		IProtobufSerializable {

	private static final long serialVersionUID = -7837402115785234918L;

	private SecureBackupFile backupFile;
	private Version version;

	public SecureFileVersion() {

	}

	public SecureFileVersion(SecureBackupFile backupFile, Version version) {
		this.backupFile = backupFile;
		this.version = version;
	}

	public SecureFileVersion(byte[] bytes) {
		this(ByteBuffer.wrap(bytes));
	}

	/**
	 * Reads the backup file fields before the version fields, the same order toBytes(ByteBuffer,
	 * boolean) writes them in, so the version is decoded from the bytes that follow the file
	 * entry.
	 */
	public SecureFileVersion(ByteBuffer buf) {
		this.backupFile = new SecureBackupFile(buf);
		this.version = new Version(buf);
	}

	/**
	 * The version object is shared with fileVersion by reference, so later changes to it are seen
	 * through both objects.
	 */
	public SecureFileVersion(FileVersion fileVersion, ICipherPair cipher) throws CryptoException {
		this.backupFile = new SecureBackupFile(fileVersion.getBackupFile(), cipher);
		this.version = fileVersion.getVersion();

	}

	/**
	 * Convert to a FileVersion
	 * 
	 * @throws CryptoException
	 */
	public FileVersion toFileVersion(BackupCiphers ciphers) throws CryptoException {
		return new FileVersion(backupFile.toBackupFile(ciphers), version);
	}

	public FileId getFileId() {
		return backupFile.getFileId();
	}

	public long getTimestamp() {
		return version.getTimestamp();
	}

	public SecureBackupFile getBackupFile() {
		return backupFile;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public boolean isFile() {
		return version.isFile();
	}

	public boolean isDirectory() {
		return version.isDirectory();
	}

	public boolean isSymlink() {
		return version.isSymlink();
	}

	public boolean isResourceFile() {
		return version.isResourceFile();
	}

	/**
	 * Returns the first nonzero result of the two comparisons, and zero only when both the backup
	 * files and the versions compare equal; a TreeSet relies on that zero to treat two instances
	 * as duplicates.
	 */
	public int compareTo(SecureFileVersion another) {
		// First compare by path, then compare by version
		int compare = this.getBackupFile().compareTo(another.getBackupFile());
		if (compare == 0) {
			compare = this.getVersion().compareTo(another.getVersion());
		}

		return compare;
	}

	/**
	 * Returns the total bytes required to serialize
	 * 
	 * @param writeEncPathTypeStruct
	 *            {@code true} to include the enc path type struct
	 * @return see above
	 */
	public int toBytesLength(boolean writeEncPathTypeStruct) {
		return backupFile.toBytesLength(writeEncPathTypeStruct) + version.toVersionBytesLength();
	}

	/**
	 * Convert to byte array
	 * 
	 * @param writeEncPathTypeStruct
	 *            {@code true} to include the enc path type struct
	 * @return see above
	 */
	public byte[] toBytes(boolean writeEncPathTypeStruct) {
		// Sizing the buffer to the exact length with the same flag lets array() return the whole
		// backing array as the result, with no copy or trim.
		ByteBuffer buf = ByteBuffer.allocate(toBytesLength(writeEncPathTypeStruct));
		toBytes(buf, writeEncPathTypeStruct);
		return buf.array();
	}

	/**
	 * Convert to byte array.
	 * 
	 * @param buf
	 *            The buffer to put the bytes in.
	 * @param writeEncPathTypeStruct
	 *            {@code true} to include the enc path type struct
	 */
	public final void toBytes(ByteBuffer buf, boolean writeEncPathTypeStruct) {
		backupFile.toBytes(buf, writeEncPathTypeStruct);
		version.toVersionBytes(buf);
	}

	public static Object[] toBytes(Collection<SecureFileVersion> fileVersions, boolean writeEncPathTypeStruct) {
		// A null collection yields an empty array rather than an exception; otherwise each slot
		// holds one byte[] built with the same flag, in the collection's iteration order.
		Object[] byteArrays = new Object[(fileVersions == null ? 0 : fileVersions.size())];
		if (fileVersions != null) {
			int i = 0;
			for (SecureFileVersion fileVersion : fileVersions) {
				byteArrays[i] = fileVersion.toBytes(writeEncPathTypeStruct);
				i++;
			}
		}
		return byteArrays;
	}

	/**
	 * Each element is cast to byte[], so the array must hold only byte arrays such as those from
	 * toBytes(Collection, boolean); entries that decode to equal file versions leave just one in
	 * the result.
	 */
	public static TreeSet<SecureFileVersion> fromBytes(Object[] byteArrays) {
		TreeSet<SecureFileVersion> fileVersions = new TreeSet<SecureFileVersion>();
		for (Object element : byteArrays) {
			byte[] byteArray = (byte[]) element;
			fileVersions.add(new SecureFileVersion(byteArray));
		}

		return fileVersions;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
		b.append("backupFileEntry = ").append(backupFile);
		b.append(", version = ").append(version);
		b.append("]");
		return b.toString();
	}

	/**
	 * Create an FMF compatible record
	 * 
	 * @return serialized record
	 */
	public String toFMFRecordString(BackupCiphers ciphers) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.backupFile.toFMFRecordString(ciphers));
		buffer.append(",").append(version.toFMFRecordString());
		return buffer.toString();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// Rejects a null or wrongly typed message before any field is touched; a field absent from
		// the message leaves the existing backupFile or version on this object unchanged.
		if (message == null || !(message instanceof LegacyStructure.SecureFileVersion)) {
			throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
		}

		LegacyStructure.SecureFileVersion protoMessage = (LegacyStructure.SecureFileVersion) message;

		if (protoMessage.hasBackupFile()) {
			this.backupFile = new SecureBackupFile();
			this.backupFile.fromProtobuf(protoMessage.getBackupFile());
		}

		if (protoMessage.hasVersion()) {
			this.version = new Version();
			this.version.fromProtobuf(protoMessage.getVersion());
		}
	}

	@Override
	public Message toProtobuf() {
		LegacyStructure.SecureFileVersion.Builder builder = LegacyStructure.SecureFileVersion.newBuilder();

		// Null halves are left unset in the builder, so passing the message to fromProtobuf keeps
		// the receiving object's own value for that half.
		if (backupFile != null) {
			builder.setBackupFile((LegacyStructure.SecureBackupFile) this.backupFile.toProtobuf());
		}
		if (version != null) {
			builder.setVersion((LegacyStructure.Version) this.version.toProtobuf());
		}

		assert builder.isInitialized();
		return builder.build();
	}

	/**
	 * Populate a report entry.
	 * 
	 * @param info
	 *            The info object to populate.
	 * @param ciphers
	 *            The ciphers that may be needed to populate info from the encrypted path
	 */
	public void populateReportEntry(FMFReportEntry.FMFReportEntryBuilder info, BackupCiphers ciphers) {
		backupFile.populateReportEntry(info, ciphers);
		version.populateReportEntry(info);
	}
}
