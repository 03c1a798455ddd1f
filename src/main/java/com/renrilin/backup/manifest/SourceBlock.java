/*
 * Holds one source block's manifest entry: its length, weak checksum, MD5 strong checksum, state
 * byte and type byte, on top of the block number, position and state kept by BlockRecord. Fresh
 * blocks come from the short constructor, whose block number and position default to -1, while
 * manifest readers use the full constructor. newRemovedBlock builds the placeholder for a deleted
 * slot, and toBMFRecordString emits the fields as one comma-separated line.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

/**
 * Manifest record for a source block: its length, weak and strong checksums, state and type.
 */
public class SourceBlock extends BlockRecord {

	/**
	 * Block number marking a removed block; isRemoved reports a block carrying it as removed even
	 * when the inherited check says otherwise.
	 */
	public static final long REMOVED_BLOCK_NUMBER = -2;

	/**
	 * Sums to 26 bytes: length and weak checksum as 4-byte ints, 16 MD5 bytes, then one byte each
	 * for state and type.
	 */
	private static final int SOURCE_BLOCK_MANIFEST_RECORD_SIZE = 4 + 4 + 16 + 1 + 1;

	public static final int DATA_SIZE = 34;

	private final int sourceLength;
	private final int sourceWeakChecksum;
	private final MD5Value sourceStrongChecksum;
	private byte type = -1;

	protected SourceBlock(long blockNumber, long bdfPosition, byte state, int sourceLength, int sourceWeakChecksum,
			MD5Value sourceStrongChecksum, byte type) {
		super(blockNumber, bdfPosition, state);
		this.sourceLength = sourceLength;
		this.sourceWeakChecksum = sourceWeakChecksum;
		this.sourceStrongChecksum = sourceStrongChecksum;
		this.type = type;
	}

	public SourceBlock(int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum) {
		// New blocks get block number -1, state 0 and type -1 until these are assigned.
		this(-1L, sourceLength, sourceWeakChecksum, sourceStrongChecksum, (byte) 0,
				(byte) -1);
	}

	public SourceBlock(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum, byte state, byte type) {
		this(blockNumber, -1L, state, sourceLength, sourceWeakChecksum, sourceStrongChecksum, type);
	}

	@Override
	public boolean isRemoved() {
		return super.isRemoved() || getBlockNumber() == REMOVED_BLOCK_NUMBER;
	}

	public int getSourceLength() {
		return sourceLength;
	}

	public int getSourceWeakChecksum() {
		return sourceWeakChecksum;
	}

	public MD5Value getSourceStrongChecksum() {
		return sourceStrongChecksum;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public static SourceBlock newRemovedBlock(long blockNumber) {
		// Zero length and weak checksum with the MD5Value.NULL checksum and state -2, the state
		// byte SourceBlockManifest reads back as removed; removed() is then called, just as
		// deserialization does for that state.
		SourceBlock block = new SourceBlock(blockNumber, 0, 0, new MD5Value(MD5Value.NULL), (byte) -2, (byte) -1);
		block.removed();
		return block;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("SourceBlock[");
		b.append(super.toString());
		b.append(", sourceLength = ").append(sourceLength);
		b.append(", sourceWeakChecksum = ").append(sourceWeakChecksum);
		b.append(", sourceStrongChecksum = ").append(sourceStrongChecksum);
		b.append(", type = ").append(type);
		b.append("]");
		return b.toString();
	}

	@Override
	public String toBMFRecordString() {
		// Field order is blockNumber, sourceLength, weak checksum, MD5, state, type, each after a
		// comma except the first.
		StringBuilder b = new StringBuilder();
		b.append(getBlockNumber());
		b.append(",").append(sourceLength);
		b.append(",").append(sourceWeakChecksum);
		b.append(",").append(sourceStrongChecksum);
		b.append(",").append(getState());
		b.append(",").append(type);
		return b.toString();
	}

}
