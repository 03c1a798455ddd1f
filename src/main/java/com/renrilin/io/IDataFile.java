package com.renrilin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public interface IDataFile {

    /**
     * System property read by DataFile; when unset, channels are forced on close.
     */
    public static final String FORCE_FILE_CHANNEL_DURING_CLOSE = "com.renrilin.io.forceFileChannelDuringClose";

    public File getPath();

    /**
     * Opens the file, including the communication channel with the system. If open() succeeds, the file will be open and valid.
     * Needs to be thread safe and not open 2 file handles.
     */
    public IDataFile open() throws FileNotFoundException, FileLockException, IOException;

    /**
     * Check that the file is open.
     * 
     * @throws DataFileClosedException Thrown if file is not open
     */
    public void checkOpen() throws DataFileClosedException;

    /**
     * Close the file stream
     */
    public void close();

    /**
     * For DataFile, truncates to zero and rewrites the initial header.
     */
    public void clear() throws IOException;

    /**
     * Close file stream and delete the file.
     * 
     * @return false if failed to delete
     */
    public boolean delete();

    public boolean exists();

    public long length();

    public boolean canWrite();

}
