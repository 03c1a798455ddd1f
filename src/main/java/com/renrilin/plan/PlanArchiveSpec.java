package com.renrilin.plan;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.ICipherPair;

/**
 * Contains details of a plan's archive
 *
 */
public class PlanArchiveSpec {
  private final BackupCiphers backupCiphers;
  private final BackupCiphers.CipherCode cipherCode;
  private final int archiveHashStrategy;

  public PlanArchiveSpec(BackupCiphers backupCiphers, BackupCiphers.CipherCode cipherCode, int archiveHashStrategy) {
    this.backupCiphers = backupCiphers;
    this.cipherCode = cipherCode;
    this.archiveHashStrategy = archiveHashStrategy;
  }

  public BackupCiphers getBackupCiphers() {
    return backupCiphers;
  }

  public BackupCiphers.CipherCode getCipherCode() {
    return cipherCode;
  }

  public int getArchiveHashStrategy() {
    return archiveHashStrategy;
  }

  /**
   * Gets the cipher pair for the cipher code of this plan archive specification
   *
   * @return this plan archive's cipher pair
   */
  public ICipherPair getCipherPair() {
    return getBackupCiphers().getCipherPair(getCipherCode());
  }
}
