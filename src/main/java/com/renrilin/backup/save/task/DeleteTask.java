/*
 * Task for a deleted file, whose version is built from the file's backup file and last version;
 * assertions, when enabled, check that version is deleted.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.save.FileTodo;

public class DeleteTask extends FileVersionTask
{
   public DeleteTask(FileTodo fileTodo)
   {
      // just for deletes, the backupHandler is not used.
      super(null, fileTodo, new FileVersion(fileTodo.getBackupFile(), fileTodo.getLastVersion()));
      
      assert fileTodo.getLastVersion().isDeleted();
   }
}
