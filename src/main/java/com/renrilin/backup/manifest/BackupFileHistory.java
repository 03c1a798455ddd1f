/*
 * Pairs a SecureBackupFile with an optional FileHistory and writes them as one record: the file
 * bytes followed directly by the history bytes, with no length field for the history. When
 * parsing, SecureBackupFile must consume exactly its own bytes, so whatever remains in the buffer
 * is the history.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class BackupFileHistory implements Serializable
{
    private static final long serialVersionUID = -5836679468960720591L;

    private final SecureBackupFile backupFile;

    private final FileHistory fileHistory;

    public BackupFileHistory(SecureBackupFile backupFile, FileHistory fileHistory)
    {
        this.backupFile = backupFile;
        this.fileHistory = fileHistory;
    }

    public BackupFileHistory(ByteBuffer buf) throws Exception
    {
        // Parse bytes
        backupFile = new SecureBackupFile(buf);

        int remaining = buf.remaining();
        if (remaining > 0)
        {
            byte[] fhdata = new byte[remaining];
            buf.get(fhdata);
            fileHistory = new FileHistory(fhdata);
        }
        else
        {
            fileHistory = null;
        }
    }

    public SecureBackupFile getBackupFile()
    {
        return this.backupFile;
    }

    public FileHistory getFileHistory()
    {
        return this.fileHistory;
    }

    public byte[] toBytes(boolean includeEncPathType) throws IOException
    {
        byte[] bfBytes = backupFile.toBytes(includeEncPathType);
        // A null history writes zero bytes, which the ByteBuffer constructor reads back as a null
        // history.
        ByteBuffer fhBytes = fileHistory != null ? fileHistory.toBytes() : ByteBuffer.allocate(0);

        ByteBuffer buf = ByteBuffer.allocate(bfBytes.length + fhBytes.remaining());
        buf.put(bfBytes).put(fhBytes);

        return buf.array();
    }
}
