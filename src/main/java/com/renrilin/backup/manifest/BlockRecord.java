/*
 * Holds one manifest record in memory: a block number, a BDF position and a state byte. A record
 * counts as removed when its state is REMOVED or lower, which includes COMPACTED, or its position
 * is POSITION_REMOVED; removed() sets both markers, and toBMFRecordString renders the three values
 * as comma-separated text.
 */
package com.renrilin.backup.manifest;

public class BlockRecord {

	/**
	 * Positive values are keep states, zero is the default, and negative values make isRemoved
	 * return true.
	 */
	public static interface State {
		public static final byte KEEP_1 = 1;
		public static final byte KEEP_2 = 2;
		public static final byte DEFAULT = 0;
		public static final byte REMOVED = -2;
		public static final byte COMPACTED = -3;
	}

	/**
	 * exists() accepts only block numbers above -1, so ASSIGNMENT_REQUESTED (-5) also reads as not
	 * existing.
	 */
	public static final long DOES_NOT_EXIST = -1;
	public static final long ASSIGNMENT_REQUESTED = -5;

	public static final long POSITION_UNSPECIFIED = -1;
	public static final long POSITION_REMOVED = -2;

	private long blockNumber = -1;
	private long bdfPosition = POSITION_UNSPECIFIED;
	private byte state = State.DEFAULT;

	/**
	 * Values are stored unchecked, which lets newRemovedBlock set the negative POSITION_REMOVED
	 * that setBdfPosition would reject.
	 */
	public BlockRecord(long blockNumber, long bdfPosition, byte state) {
		super();
		this.blockNumber = blockNumber;
		this.bdfPosition = bdfPosition;
		this.state = state;
	}

	public boolean exists() {
		return blockNumber > DOES_NOT_EXIST;
	}

	/**
	 * @return the blockNumber
	 */
	public long getBlockNumber() {
		return blockNumber;
	}

	/**
	 * @param blockNumber
	 *            the blockNumber to set
	 */
	public void setBlockNumber(long blockNumber) {
		this.blockNumber = blockNumber;
	}

	public boolean isRemoved() {
		// Example: state 0 with position -2 is removed; state -3 with position 500 is removed too.
		return state <= State.REMOVED || bdfPosition == POSITION_REMOVED;
	}

	/**
	 * @return the bdfPosition
	 */
	public long getBdfPosition() {
		return bdfPosition;
	}

	/**
	 * @param bdfPosition
	 *            the bdfPosition to set; must not be negative
	 */
	public final void setBdfPosition(long bdfPosition) {
		// Negative sentinels cannot be set through this setter; use removed() to mark a record
		// removed.
		if (bdfPosition < 0) {
			throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BDF POSITION!!! bdfPosition=" + bdfPosition);
		}
		this.bdfPosition = bdfPosition;
	}

	/**
	 * @return the state
	 */
	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public void removed() {
		state = State.REMOVED;
		bdfPosition = BlockRecord.POSITION_REMOVED;
	}

	public static boolean isKeepState(byte state) {
		return state == State.KEEP_1 || state == State.KEEP_2;
	}

	public static BlockRecord newRemovedBlock(long blockNumber) {
		return new BlockRecord(blockNumber, POSITION_REMOVED, State.REMOVED);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("BlockRecord[");
		buffer.append("blockNumber = ").append(this.blockNumber);
		buffer.append(", bdfPosition = ").append(this.bdfPosition);
		buffer.append(", state = ").append(this.state);
		buffer.append(", isRemoved = ").append(isRemoved());
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * A record with block 42, position 1024 and default state renders as "42,1024,0".
	 */
	public String toBMFRecordString() {
		StringBuilder b = new StringBuilder();
		b.append(blockNumber);
		b.append(",").append(bdfPosition);
		b.append(",").append(state);
		return b.toString();
	}

}
