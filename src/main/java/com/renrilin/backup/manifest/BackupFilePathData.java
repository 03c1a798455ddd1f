package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.io.Serializable;

/**
 * Holds a file id with its encrypted path in both the deprecated raw form and the structured form.
 * Either path array may be supplied as given by the caller.
 */
public class BackupFilePathData implements Serializable
{

    private static final long serialVersionUID = -8907235597750979326L;
    /** The engine guid of the file */
    private FileId fileId;
    /**
     * Path of current backup
     */
    @Deprecated
    private byte[] encPathBytes;
    /**
     * Encrypted structure of the path of the current backup.
     */
    private byte[] encPathBytesStructure;

    public BackupFilePathData(FileId fileId, byte[] encPathBytes, byte[] encPathBytesStructure)
    {
        this.fileId = fileId;
        // The arrays are stored as passed in, and the getters return those same arrays.
        this.encPathBytes = encPathBytes;
        this.encPathBytesStructure = encPathBytesStructure;
    }

    /**
     * The engine guid of the file
     */
    public FileId getFileId()
    {
        return fileId;
    }

    public byte[] getEncPathBytes()
    {
        return encPathBytes;
    }

    public byte[] getEncPathBytesStructure()
    {
        return encPathBytesStructure;
    }

}
