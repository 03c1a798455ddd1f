/*
 * Task carrying one source block of a file, a shared memory buffer and a special-data flag. It
 * adds only storage and getters to the handler and file that Task keeps, so whoever runs the task
 * decides how these values are used.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.nio.SharedMemoryBuffer;

public class BackupDataTask extends Task {
   
   private final SharedMemoryBuffer sharedMem;
   private final SourceBlock sourceBlock;
   /**
    * Fixed at construction, like the other fields, so a task never changes its block or buffer.
    */
   private final boolean specialData;
   
   public BackupDataTask(BackupHandler backupHandler, FileTodo fileTodo, final SharedMemoryBuffer sharedMem, 
         SourceBlock sourceBlock, boolean specialData) 
   {
      super(backupHandler, fileTodo);
      this.sharedMem = sharedMem;
      this.sourceBlock = sourceBlock;
      this.specialData = specialData;
   }
   public SharedMemoryBuffer getSharedMem()
   {
      return sharedMem;
   }
   public SourceBlock getSourceBlock() {
      return sourceBlock;
   }
   public boolean isSpecialData() {
      return specialData;
   }
   
}
