/*
 * Client message whose wire form belongs entirely to BackupUsageStats: toBytes returns that
 * object's bytes, and fromBytes rebuilds it from a buffer over the whole array.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.save.BackupUsageStats;

import java.nio.ByteBuffer;

public class BackupUsageStatsMessage extends ABackupMessage implements IBackupClientMessage {

  private static final long serialVersionUID = -2470035048840051086L;

  private BackupUsageStats backupUsageStats;

  public BackupUsageStatsMessage() {
  }

  public BackupUsageStatsMessage(BackupUsageStats stats) {
    backupUsageStats = stats;
  }

  public BackupUsageStats getBackupUsageStats() {
    return backupUsageStats;
  }

  @Override
  public void fromBytes(byte[] bytes) {
    // The whole received array is handed over, so the message carries nothing besides the
    // statistics.
    backupUsageStats = new BackupUsageStats(ByteBuffer.wrap(bytes));
  }

  @Override
  public byte[] toBytes() {
    return backupUsageStats.toBytes();
  }

  @Override
  public long getRemoteId() {
    return serialVersionUID;
  }
}
