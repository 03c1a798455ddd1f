/*
 * Stores SourceBlock records as fixed 26-byte rows in a BlockManifest. Writes go through the
 * inherited writeRecordBuffer, and reads come from a supplied ByteBuffer. A row holds the source
 * length at offset 0, the weak checksum at 4, the MD5 at 8, the state at 24 and the type at 25, so
 * serialize and deserialize must walk the fields in the same order. A state byte of -2 marks a
 * removed block: removeBlockRecord writes it in place at the state column, and deserialization
 * turns it back into a removed SourceBlock.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class SourceBlockManifest extends BlockManifest implements IBlockSilo {

	private static final int SOURCE_LENGTH_SIZE = 4;

	private static final int SOURCE_WEAK_SIZE = 4;

	private static final int SOURCE_MD5_SIZE = 16;

	private static final int STATE_SIZE = 1;

	private static final int TYPE_SIZE = 1;

	private static final int SOURCE_LENGTH_COL = 0;

	private static final int SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE;

	private static final int SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE;

	private static final int STATE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE;

	private static final int TYPE_COL = STATE_COL + STATE_SIZE;

	@VisibleForTesting
	static final int RECORD_SIZE = STATE_COL + STATE_SIZE + TYPE_SIZE;

	public SourceBlockManifest(String parentPath, long initialBlockNumber) {
		super(parentPath, initialBlockNumber, RECORD_SIZE);
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		// The base reset runs first, then the counter for new block numbers is reset as well.
		resetNewBlockNumber();
	}

	@Override
	void serializeBlockRecord(BlockRecord blockRecord) {
		SourceBlock sourceBlock = (SourceBlock) blockRecord;
		writeRecordBuffer.clear();
		writeRecordBuffer.putInt(sourceBlock.getSourceLength());
		writeRecordBuffer.putInt(sourceBlock.getSourceWeakChecksum());
		// The layout reserves 16 bytes for this array between the weak checksum and the state
		// byte.
		writeRecordBuffer.put(sourceBlock.getSourceStrongChecksum().array());
		writeRecordBuffer.put(sourceBlock.getState());
		writeRecordBuffer.put(sourceBlock.getType());
		// Flip sets the limit to the bytes just written and the position to 0, so the row can be
		// read from its start.
		writeRecordBuffer.flip();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	BlockRecord deserializeBlockRecord(ByteBuffer buffer, long blockNumber) {
		int sourceLen = buffer.getInt();
		int sourceWeak = buffer.getInt();
		byte[] sourceMD5 = new byte[SOURCE_MD5_SIZE];
		buffer.get(sourceMD5); // really a MD5Value but get and then create the MD5Value later
		byte state = buffer.get();
		byte type = buffer.get();

		SourceBlock b = new SourceBlock(blockNumber, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);
		// -2 is the same state byte that removeBlockRecord writes and newRemovedBlock sets, so a
		// removed row comes back flagged as removed.
		if (state == -2) {
			b.removed();
		}
		return b;
	}

	@Override
	BlockRecord newRemovedRecord(long blockNumber) {
		return SourceBlock.newRemovedBlock(blockNumber);
	}

	@Override
	int getStateCol() {
		return STATE_COL;
	}

	@Override
	void removeBlockRecord(long recordNum) throws IOException {
		setStateForRecordNumber(recordNum, (byte) -2);
	}

	@Override
	String getCSVHeader() {
		return "blockNumber,sourceLength,sourceWeak,sourceMD5,state";
	}

	public SourceBlock getSourceBlock(long blockNumber) throws IOException {
		// Every record this class deserializes or creates as removed is a SourceBlock, which is
		// what the cast relies on.
		return (SourceBlock) getBlockRecord(blockNumber);
	}

	public SourceBlock getSourceBlockForRecordNum(long recordNum) throws IOException {
		return (SourceBlock) getBlockRecordForRecordNum(recordNum);
	}

}
