/*
 * Marks statistics messages as bound for the backup server and needing encryption, adding only a
 * remote id to ABackupStatsMessage.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.save.BackupStats;

/**
 * Backup statistics message bound for the backup server.
 */
public final class BackupServerStatsMessage extends ABackupStatsMessage implements ISecureBackupServerMessage {

  private static final long serialVersionUID = 3240153980262793156L;

  public BackupServerStatsMessage() {
  }

  public BackupServerStatsMessage(BackupStats backupStats) {
    super(backupStats);
  }

  @Override
  public long getRemoteId() {
    // Returns this class's private constant 3240153980262793156L, which hides the serialVersionUID
    // declared in the interface.
    return serialVersionUID;
  }

}
