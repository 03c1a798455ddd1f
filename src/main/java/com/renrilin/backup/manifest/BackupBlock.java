package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

/**
 * BackupBlock in a backup archive. Adds the backup length and backup checksum to the source block values.
 */
public class BackupBlock extends SourceBlock
{

	/**
	 * -1 marks a block whose backup length has not been set by the constructor; every constructor
	 * path overwrites it.
	 */
	private int backupLength = -1;
	private MD5Value backupChecksum;

	/**
	 * Constructor from raw, parsed block values.
	 */
	public BackupBlock(long blockNumber,
			int sourceLength,
			int sourceWeakChecksum,
			MD5Value sourceStrongChecksum,
			byte state,
			byte type,
			long bdfPosition,
			int backupLength,
			MD5Value backupChecksum)
	{
		super(blockNumber, bdfPosition, state, sourceLength, sourceWeakChecksum, sourceStrongChecksum, type);
		this.backupLength = backupLength;
		this.backupChecksum = backupChecksum;
	}

	/**
	 * Get the length of this block after compression and/or encryption.
	 */
	public int getBackupLength()
	{
		return backupLength;
	}

	/**
	 * Set the backup (compressed/encrypted) length of this block.
	 */
	public void setBackupLength(int backupLength)
	{
		this.backupLength = backupLength;
	}

	/**
	 * Get the backup (compressed/encrypted) checksum of this block.
	 */
	public MD5Value getBackupChecksum()
	{
		return backupChecksum;
	}

	/**
	 * Set the backup (compressed/encrypted) checksum of this block.
	 */
	public void setBackupChecksum(MD5Value backupChecksum)
	{
		this.backupChecksum = backupChecksum;
	}

	/**
	 * Constructs a block that has been removed, that is, which exists, but contains no data.
	 * 
	 * @param blockNumber the number of the block that has been removed.
	 * @return a block with zero lengths, null checksums and a state of "removed".
	 */
	public static BackupBlock newRemovedBlock(long blockNumber)
	{
		MD5Value nullChecksum = new MD5Value(MD5Value.NULL);
		// Removed blocks share one checksum instance for both source and backup, use state -2,
		// type -1 and bdf position -2, and have zero lengths and weak checksum.
		return new BackupBlock(blockNumber, 0, 0, nullChecksum, (byte) -2,
				(byte) -1, -2L, 0, nullChecksum);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("BackupBlock[");
		buffer.append(super.toString());
		buffer.append(", backupLength = ").append(this.backupLength);
		buffer.append(", backupChecksumAsHex = ").append(this.backupChecksum);
		buffer.append("]");
		return buffer.toString();
	}

	@Override
	public String toBMFRecordString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toBMFRecordString());
		// Field order here defines the record layout after the superclass fields: bdf position,
		// backup length, then the backup checksum's toString form.
		buffer.append(",").append(getBdfPosition());
		buffer.append(",").append(this.backupLength);
		buffer.append(",").append(this.backupChecksum);
		return buffer.toString();
	}
}
