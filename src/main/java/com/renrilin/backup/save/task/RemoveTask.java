/*
 * Task for a file, built without any backup handler.
 */
package com.renrilin.backup.save.task;

import com.renrilin.backup.save.FileTodo;

public class RemoveTask extends Task
{
   public RemoveTask(FileTodo fileTodo)
   {
      super(null, fileTodo);
   }
}
