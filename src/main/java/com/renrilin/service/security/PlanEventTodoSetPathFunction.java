/*
 * Builds a file path for one plan and destination pair under the configured cache directory, from
 * a fixed prefix and both keys.
 */
package com.renrilin.service.security;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.planevent.IPlanEventTodoSetPathFunction;

public class PlanEventTodoSetPathFunction implements IPlanEventTodoSetPathFunction {

  private final BackupConfig backupConfig;

  public PlanEventTodoSetPathFunction(BackupConfig backupConfig) {
    this.backupConfig = backupConfig;
  }

  @Override
  public String getPath(PlanUid planUid, DestinationGuid destGuid) {
    // For a cache path of "/c", the result is "/c/cpets_" followed by the plan UID, an underscore
    // and the destination GUID, each as its toString text.
    return backupConfig.cachePath.getValue() + "/" + "cpets_" + planUid + "_" + destGuid;
  }

}
