/*
 * Carries a BackupStats as the ObjectMessage payload; the constructor stores it in the base class
 * and getBackupStats casts it back.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.messaging.message.ObjectMessage;

/**
 * Base object message.
 */
public abstract class ABackupStatsMessage extends ObjectMessage implements IBackupMessage {

  private static final long serialVersionUID = -9058243475368545166L;

  public ABackupStatsMessage() {
  }

  public ABackupStatsMessage(BackupStats backupStats) {
    super(backupStats);
  }

  public BackupStats getBackupStats() {
    // Throws ClassCastException if the stored object is not a BackupStats.
    return (BackupStats) super.getObject();
  }

}
