package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.save.FileTodo;

/**
 * One unit of work that the backup queue does for a file.
 */
public abstract class Task {

    /**
     * Null for tasks that do not send data, such as removes and deletes.
     */
    protected final BackupHandler backupHandler;
    private final FileTodo fileTodo;

    public Task(BackupHandler backupHandler, FileTodo fileTodo) {
        this.backupHandler = backupHandler;
        this.fileTodo = fileTodo;
    }

    public BackupHandler getBackupHandler() {
        return backupHandler;
    }

    public FileTodo getFileTodo() {
        return fileTodo;
    }
}
