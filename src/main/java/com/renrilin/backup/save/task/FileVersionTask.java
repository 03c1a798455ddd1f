/*
 * Base for tasks tied to one file version: it passes the handler and file up to Task and keeps the
 * version fixed for subclasses to read.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.save.FileTodo;

public abstract class FileVersionTask extends Task
{
   private final FileVersion fileVersion;
   
   public FileVersionTask(BackupHandler backupHandler, FileTodo fileTodo, FileVersion fileVersion)
   {
      super(backupHandler, fileTodo);
      this.fileVersion = fileVersion;
   }

   public FileVersion getFileVersion()
   {
      return fileVersion;
   }
}
