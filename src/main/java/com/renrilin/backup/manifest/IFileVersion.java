/*
 * Read-only view of one backed-up file version: its FileId, type checks, timestamp, IBackupFile
 * and Version.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

public interface IFileVersion {

    FileId getFileId();
    
    boolean isFile();
    
    boolean isDirectory();

    boolean isSymlink();
    
    boolean isResourceFile();
    
    long getTimestamp();
    
    IBackupFile getBackupFile();
    
    Version getVersion();
    
}
