/*
 * Per-backup-set usage stats: the inherited stats plus a set id, with conversion to and from two
 * forms. One is a ByteBuffer record in which the id follows the superclass fields. The other is a
 * comma-separated token line of fourteen values, and toTokens and the string constructor must keep
 * those values in the same order. Parsing a token line fills the inherited fields through their
 * setters.
 */
package com.renrilin.backup.save;

import com.renrilin.lang.Bool;

import java.nio.ByteBuffer;

/**
 * Holds stats for individual backup sets.
 */
public class BackupSetStats extends ABackupUsageStats {
	private static final long serialVersionUID = 3162183034146050169L;
	/**
	 * Number of bytes of set data (when reading or writing to/from memory).
	 */
	final static int SET_DATA_LEN = 98;

	private static final String FIELD_DELIM = ",";
	private final Long backupSetId;

	/**
	 * The id must not be null, because toBytes and toTokens unbox it; the assert only checks this
	 * when assertions are enabled.
	 */
	public BackupSetStats(long sourceGuid, long targetGuid, Long backupSetId) {
		super(sourceGuid, targetGuid);
		assert backupSetId != null;
		this.backupSetId = backupSetId;
	}

	/**
	 * The superclass fields are read before the id, the same order toBytes writes them, so a
	 * buffer written by toBytes reads back at matching positions.
	 */
	public BackupSetStats(ByteBuffer buffer) {
		super(buffer);
		backupSetId = buffer.getLong();
	}

	public BackupSetStats(long sourceGuid, long targetGuid, String toks) {
		super(sourceGuid, targetGuid);

		int next = 0;
		// next counts up by one per read, in the order toTokens writes. String.split drops
		// trailing empty fields, so the line must carry all fourteen values or indexing runs past
		// the array. An empty field in the middle fails parsing with a NumberFormatException.
		String[] values = toks.trim().split(FIELD_DELIM);
		backupSetId = readNextLong(values, next++);
		setNextBackupTimestamp(readNextLong(values, next++));
		setLastBackupTimestamp(readNextLong(values, next++));
		setLastCompletedBackupTimestamp(readNextLong(values, next++));

		setScanning(readNextBool(values, next++));
		setNumFilesScanned(readNextInt(values, next++));
		setNumBytesScanned(readNextLong(values, next++));
		setNumRemainingFilesToBackup(readNextInt(values, next++));
		setNumRemainingSourceBytes(readNextLong(values, next++));
		setNumRetries(readNextInt(values, next++));
		setFileCheck(readNextBool(values, next++));
		setNumScheduledFiles(readNextInt(values, next++));
		setNumScheduledBytes(readNextLong(values, next++));
		setNextScheduledTime(readNextLong(values, next++));
	}

	public Long getBackupSetId() {
		return backupSetId;
	}

	@Override
	protected void toBytes(ByteBuffer buffer) {
		super.toBytes(buffer);
		buffer.putLong(backupSetId.longValue());
	}

	public String toTokens() {
		StringBuilder sb = new StringBuilder();
		// Field order here must match the string constructor exactly; only the last value has no
		// trailing comma.
		sb.append(getBackupSetId().longValue()).append(FIELD_DELIM);
		sb.append(getNextBackupTimestamp()).append(FIELD_DELIM);
		sb.append(getLastBackupTimestamp()).append(FIELD_DELIM);
		sb.append(getLastCompletedBackupTimestamp()).append(FIELD_DELIM);

		sb.append(Bool.toChar(isScanning())).append(FIELD_DELIM);
		sb.append(getNumFilesScanned()).append(FIELD_DELIM);
		sb.append(getNumBytesScanned()).append(FIELD_DELIM);
		sb.append(getNumRemainingFilesToBackup()).append(FIELD_DELIM);
		sb.append(getNumRemainingSourceBytes()).append(FIELD_DELIM);
		sb.append(getNumRetries()).append(FIELD_DELIM);
		sb.append(Bool.toChar(isFileCheck())).append(FIELD_DELIM);
		sb.append(getNumScheduledFiles()).append(FIELD_DELIM);
		sb.append(getNumScheduledBytes()).append(FIELD_DELIM);
		sb.append(getNextScheduledTime());

		return sb.toString();
	}

	private static boolean readNextBool(String[] values, int next) {
		String v = readNext(values, next);
		return v != null ? Bool.fromChar(v) : false;
	}

	private static int readNextInt(String[] values, int next) {
		String v = readNext(values, next);
		return v != null ? Integer.parseInt(v) : 0;
	}

	private static long readNextLong(String[] values, int next) {
		String v = readNext(values, next);
		return v != null ? Long.parseLong(v) : 0;
	}

	/**
	 * Surrounding spaces are trimmed, so " 42 " parses as 42.
	 */
	private static String readNext(String[] values, int next) {
		String v = values[next];
		if (v != null) {
			v = v.trim();
		}
		return v;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(super.toString());
		b.append(", backupSetId=").append(backupSetId);
		return b.toString();
	}
}
