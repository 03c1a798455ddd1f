package com.renrilin.io.filewatcher;

import java.io.File;

/**
 * A file watcher driver that is told which backup files and folders a scan found.
 */
public interface IBackupPathsListener {

    public void addBackupDirectory(File path) throws Exception;

    public void addBackupFile(File path) throws Exception;

    public boolean hasBackupPaths();
}
