/*
 * Stores fixed-size block records, each a 9-byte row of an 8-byte position followed by a one-byte
 * state. Records are written through the inherited writeRecordBuffer and read back from a buffer
 * already positioned at a record, both in that same column order.
 */
package com.renrilin.backup.manifest;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class DestinationBlockManifest extends BlockManifest {
  private static final int BDF_POSITION_SIZE = Long.SIZE / Byte.SIZE; // 8
  private static final int STATE_SIZE = 1;
  private static final int BDF_POS_COL = 0;
  /**
   * The state column starts at offset 8, right after the 8-byte position, which makes RECORD_SIZE
   * 8 + 1 = 9.
   */
  private static final int STATE_COL = BDF_POS_COL + BDF_POSITION_SIZE;
  @VisibleForTesting
  static final int RECORD_SIZE = BDF_POSITION_SIZE + STATE_SIZE;

  public DestinationBlockManifest(String path, long initialBlockNumber) {
    super(path, initialBlockNumber, RECORD_SIZE);
  }

  @Override
  void serializeBlockRecord(BlockRecord blockRecord) {
    writeRecordBuffer.clear();
    writeRecordBuffer.putLong(blockRecord.getBdfPosition());
    writeRecordBuffer.put(blockRecord.getState());
    // Flipping sets the limit to 9 and the position to 0, so the bytes just put can be drained
    // from the buffer.
    writeRecordBuffer.flip();
  }

  @Override
  BlockRecord deserializeBlockRecord(ByteBuffer buffer, long blockNumber) {
    long bdfPos = buffer.getLong();
    byte state = buffer.get();
    return new BlockRecord(blockNumber, bdfPos, state);
  }

  @Override
  BlockRecord newRemovedRecord(long blockNumber) {
    return BlockRecord.newRemovedBlock(blockNumber);
  }

  @Override
  int getStateCol() {
    return STATE_COL;
  }

  @Override
  void removeBlockRecord(long recordNum) throws IOException {
    writeRecordBuffer.clear();
    // Overwrites both columns of the record in place with -2, filling writeRecordBuffer the same
    // way serializeBlockRecord does.
    writeRecordBuffer.putLong(-2L);
    writeRecordBuffer.put((byte) -2);
    writeRecordBuffer.flip();
    writeRecordAtPosition(getRecordPosition(recordNum));
  }

  @Override
  public String getCSVHeader() {
    return "blockNumber,bdfPosition,state";
  }

  public synchronized void setBdfPositionForRecordNumber(long recordNum, long bdfPosition)
      throws IOException {
    // Negative positions are rejected, so this method can never write the -2 that
    // removeBlockRecord stores.
    if (bdfPosition < 0) {
      throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BDF POSITION!!! bdfPosition="
          + bdfPosition + ", " + this);
    }
    // Only the 8-byte position column is rewritten, and the state byte at offset 8 keeps its
    // value.
    writeLong(getRecordPosition(recordNum) + BDF_POS_COL, bdfPosition);
  }

}
