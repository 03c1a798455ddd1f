/*
 * Task for saving one file version, carrying its version data and delta block statistics beside
 * the inherited handler, file and version.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.delta.DeltaBlockStats;

public class SaveTask extends FileVersionTask {
   
   private final VersionData versionData;
   private final DeltaBlockStats deltaStats;

   public SaveTask(BackupHandler backupHandler, FileTodo fileTodo, FileVersion fileVersion, VersionData versionData, DeltaBlockStats deltaStats)
   {
      super(backupHandler, fileTodo, fileVersion);
      this.versionData = versionData;
      this.deltaStats = deltaStats;
   }

   /**
    * The handler is not required to be non-null at construction, so closing is skipped when there
    * is none; calling this more than once closes the same handler again.
    */
   public void closeHandler() {
      if (backupHandler != null) {
         backupHandler.close();
      }
   }
   
   public VersionData getVersionData()
   {
      return versionData;
   }

   public DeltaBlockStats getDeltaStats()
   {
      return deltaStats;
   }
   
}
