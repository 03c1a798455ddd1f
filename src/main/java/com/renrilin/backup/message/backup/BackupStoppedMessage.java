/*
 * Tells the client why a backup stopped, or that it completed, along with the last backup time and
 * last completed backup time. toBytes and fromBytes share a fixed 20-byte layout: a stop-code
 * ordinal, then both timestamps passed through LongUtil age conversion against the current clock.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.lang.LongUtil;

import java.nio.ByteBuffer;

public final class BackupStoppedMessage extends ABackupMessage implements ISecureBackupClientMessage {

  private static final long serialVersionUID = -2653698742525123897L;

  private BackupStopCode stopReasonCode;
  private long lastBackupTimestamp;
  private long lastCompletedBackupTimestamp;

  public BackupStoppedMessage() {
  }

  public BackupStoppedMessage(BackupStopCode stopReasonCode, long lastBackupTimestamp, long lastCompletedBackupTimestamp) {
    this.stopReasonCode = stopReasonCode;
    this.lastBackupTimestamp = lastBackupTimestamp;
    this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
  }

  public BackupStopCode getStopReasonCode() {
    return stopReasonCode;
  }

  /**
   * A null stop reason is the only completion signal, and fromBytes produces null for any negative
   * ordinal.
   */
  public boolean isCompleted() {
    return stopReasonCode == null;
  }

  public long getLastBackupTimestamp() {
    return lastBackupTimestamp;
  }

  public long getLastCompletedBackupTimestamp() {
    return lastCompletedBackupTimestamp;
  }

  @Override
  public long getRemoteId() {
    return serialVersionUID;
  }

  @Override
  public void fromBytes(byte[] bytes) {
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    // Ordinals index BackupStopCode.values(), so both ends need the same enum order; a value past
    // the end throws ArrayIndexOutOfBoundsException.
    int ordinal = buf.getInt();
    // a negative ordinal means no stop reason (completed)
    stopReasonCode = ordinal >= 0 ? BackupStopCode.values()[ordinal] : null;
    // One now value serves both timestamps, so they convert against the same instant.
    long now = System.currentTimeMillis();
    lastBackupTimestamp = LongUtil.fromAge(now, buf.getLong());
    lastCompletedBackupTimestamp = LongUtil.fromAge(now, buf.getLong());
  }

  @Override
  public byte[] toBytes() {
    // 4 bytes for the ordinal plus 2 * 64 / 8 = 16 for the two longs, 20 bytes in all.
    int length = Integer.SIZE / Byte.SIZE + 2 * Long.SIZE / Byte.SIZE;
    ByteBuffer buf = ByteBuffer.allocate(length);
    buf.putInt(stopReasonCode != null ? stopReasonCode.ordinal() : -1);
    long now = System.currentTimeMillis();
    buf.putLong(LongUtil.toAge(now, lastBackupTimestamp));
    buf.putLong(LongUtil.toAge(now, lastCompletedBackupTimestamp));
    buf.flip();
    return buf.array();
  }

}
