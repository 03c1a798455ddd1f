/*
 * Read-only view of a backed-up file's identity: its source path, its own and parent file ids, and
 * a type byte alongside boolean type checks.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

public interface IBackupFile {

    String getSourcePath();

    FileId getFileId();

    FileId getParentFileId();

    byte getFileType();

    boolean isFile();

    boolean isDirectory();

    boolean isSymlink();

    boolean isResourceFile();

    boolean isSpecialFile();

}
