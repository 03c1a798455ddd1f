/*
 * A Path that carries a FileId fixed at construction; getFileId returns it and toString appends it
 * after a ";".
 */
package com.renrilin.io.path;

public class RestorePath extends Path
{
    private static final long serialVersionUID = -8783737187543593891L;
    private final FileId fileId;

    public RestorePath(String safePath, boolean directory, FileId fileId)
    {
        super(safePath, directory);
        this.fileId = fileId;
    }
    
    @Override
    public FileId getFileId() {
        return fileId;
    }

    @Override
    public String toString()
    {
        return super.toString() + ";" + this.fileId;
    }

}
