/*
 * Opens a FileChannel through RandomAccessFile, in "rw" mode when write is set and "r" otherwise,
 * and leaves the channel null for directories. Read-only opening of a missing file throws
 * FileNotFoundException. When opening fails with FileNotFoundException and lock is set, the
 * finally block calls open once more with lock false and the same write flag, and that call's
 * failure propagates. getFileChannel returns null before open, for directories and after close.
 */
package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Wraps a FileChannel to a file and makes sure no channel is opened for a directory.
 */
@Deprecated
public class FileHandle {
	private static final Logger log = LoggerFactory.getLogger(FileHandle.class);

	private final File file;
	private FileChannel fileChannel;

	public static FileHandle getFileHandle(File file, boolean lock) throws FileNotFoundException, IOException {
		FileHandle fileHandle = new FileHandle(file);
		fileHandle.open(lock);
		return fileHandle;
	}

	public FileHandle(File file) {
		this.file = file;
	}

	public void open(boolean lock) throws FileNotFoundException, IOException {
		open(lock, lock);
	}

	public void open(boolean lock, boolean write) throws FileNotFoundException, IOException {
		boolean retry = false;
		try {
			if (file.isDirectory()) {
				// directories never get a FileChannel
				log.debug("Can't open a handle to a directory! {}", file);
				return; // noop
			} else if (!write && !file.exists()) {
				throw new FileNotFoundException("File must exist for read-only mode! - file=" + file);
			}
			fileChannel = new RandomAccessFile(file, write ? "rw" : "r").getChannel();
        } catch (FileNotFoundException e) {
            if (lock) {
                log.trace("Cannot open file...attempting w/o lock. file={}", file);
				retry = true;
            } else {
                throw e;
            }
        } finally {
            if (retry)
                open(false, write); // try once again w/o lock
        }
    }

    /**
     * Close failures are only logged; the channel is cleared either way, so repeated calls do
     * nothing.
     */
    public void close() {
        if (fileChannel != null) {
            try {
                fileChannel.close();
            } catch (IOException e) {
                log.warn("Exception closing channel. file={}", file, e);
            }
            fileChannel = null;
        }
    }

    public FileChannel getFileChannel() {
        return fileChannel;
    }

    public static void close(FileHandle fileHandle) {
        if (fileHandle != null)
            fileHandle.close();
    }
}
