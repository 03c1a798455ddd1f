/*
 * One-time upgrade step: when the stored lastKnownVersion shows an older client, run marks the
 * backup paths of every configured backup set as modified now and saves the config.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.List;

public class Upgrade361NewRetentionPolicy implements IUpgrade {
  private static final String NAME = Upgrade361NewRetentionPolicy.class.getSimpleName();
  private static final Logger log = LoggerFactory.getLogger(NAME);

  @Override
  public boolean isAlreadyApplied(CPService app) {
    final Long lastKnownVersion = app.getConfig().servicePeer.lastKnownVersion.getValue();
    // A missing lastKnownVersion counts as applied, so the step runs only for a recorded version
    // below the threshold.
    final boolean applied = (lastKnownVersion == null || lastKnownVersion >= 1375333200361L);
    log.info(NAME + ".isAlreadyApplied - applied=" + applied);
    return (applied);
  }

  @Override
  public boolean run(CPService app) {
    final List<BackupSetConfig> sets = app.getConfig().serviceBackup.backup.backupSets.values();
    for (BackupSetConfig set : sets) {
      set.backupPaths.setLastModifiedToNow();
    }
    app.getConfig().save();

    return false;
  }
}
