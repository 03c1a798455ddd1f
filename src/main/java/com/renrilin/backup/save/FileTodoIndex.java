package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * This is a read-only POJO class that serves as an "index" into a FileTodo. It is read-only so that values won't mutate
 * after creating the instance.
 *
 */
public class FileTodoIndex implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(FileTodoIndex.class);

    private static final long serialVersionUID = 3227544482911791999L;

    static final int TODO_DATA_LEN = 18;
    static final int COMPARE_KEY_LEN = 20;

    public static enum State {
        NORMAL(0),
        DELETED(1),
        REMOVED(2),
        /** metadata to be updated. */
        REFRESH(3),
        /** metadata is all that needs to be saved */
        METADATA(4);

        private byte state;

        State(int state) {
            this.state = (byte)state;
        }

        public byte state() {
            return state;
        }

        public static State fromState(byte state) {
            if (state == State.NORMAL.state) {
                return State.NORMAL;
            } else if (state == State.DELETED.state) {
                return State.DELETED;
            } else if (state == State.REMOVED.state) {
                return State.REMOVED;
            } else if (state == State.REFRESH.state) {
                return State.REFRESH;
            } else if (state == State.METADATA.state) {
                return State.METADATA;
            }

            log.warn("Invalid FileTodoIndex.State! state=" + state);
            return State.NORMAL;
        }
    }

    private static final long LAST_MOD_MASK = 0x1fffff00000L; // 21 bits of the last modified time above the low 20
    private static final byte BYTE_MASK = 0x7F; // 7 bits
    private static final int LENGTH_LIMIT = 0xFE0000; // lengths at or above this get the maximum length byte

    /** This boolean indicates that the FileTodo is a newly added file. */
    private final boolean newFile;

    /** This state allows the file to be put on the file analysis queue and track appropriately. */
    private final State state;

    /** The size of the source file. */
    private final long sourceLength;

    /** The last modified date of the file (basically when the file was changed to its current state). */
    private final long sourceLastMod;

    /** Based on the BackupFile we're doing all the work for, independent of version-level details. */
    private final BackupFile backupFile;

    /**
     * static factory method to construct a new object
     *
     * @param backupFile file we are backing up.
     * @param newFile flag indicating a file that has not had any save history (never saved)
     * @param length the length of the file on disk.
     * @param lastModified the last modified of the file on disk.
     * @param metadataOnly whether only the metadata needs to be saved.
     */
    public static FileTodoIndex newIndex(BackupFile backupFile, boolean newFile, long length, long lastModified, boolean metadataOnly) {
        State state = metadataOnly ? State.METADATA : State.NORMAL;
        return new FileTodoIndex(backupFile, newFile, state, length, lastModified);
    }

    /**
     * Static factory method for a deleted index.
     *
     * @param backupFile the file that has been deleted to back up.
     * @param lastModified last modified date of the file that has been deleted on the source.
     * @return new file todo index for a "deleted" file.
     */
    public static FileTodoIndex newDeletedIndex(final BackupFile backupFile, long lastModified) {
        return new FileTodoIndex(backupFile, false, State.DELETED, 0L, lastModified);
    }

    /**
     * Create a removed file index.
     *
     * @param backupFile The file to create the todo entry for.
     * @return new file todo index for a "removed" file.
     */
    public static FileTodoIndex newRemovedIndex(BackupFile backupFile) {
        return new FileTodoIndex(backupFile, false, State.REMOVED, 0L, 0L);
    }

    /**
     * Create a new file todo for a metadata refresh.
     *
     * @param backupFile
     * @param length
     * @return new file todo index for a "refresh" file.
     */
    public static FileTodoIndex newRefreshIndex(BackupFile backupFile, long length) {
        return new FileTodoIndex(backupFile, false, State.REFRESH, length, System.currentTimeMillis());
    }

    /**
     * This should only be used to easily test stateless operations.
     */
    public static FileTodoIndex newTestIndex(BackupFile backupFile, boolean newFile, State state, long sourceLength, long sourceLastMod) {
        return new FileTodoIndex(backupFile, newFile, state, sourceLength, sourceLastMod);
    }

    FileTodoIndex(BackupFile backupFile, boolean newFile, State state, long sourceLength, long sourceLastMod) {
        this.backupFile = backupFile;
        this.newFile = newFile;
        this.state = state;

        if (backupFile.isFile()) {
            this.sourceLength = sourceLength;
        } else {
            this.sourceLength = 0;
        }
        this.sourceLastMod = sourceLastMod;
    }

    /**
     * Serializes the index into the given buffer.
     */
    public void toBytes(ByteBuffer buf) {
        buf.put(com.renrilin.io.Byte.fromBoolean(newFile));
        buf.put(state.state());
        buf.putLong(sourceLength);
        buf.putLong(sourceLastMod);
        backupFile.toBytes(buf);
    }

    // convenience methods

    /**
     * Convenience method to get BackupFile.
     */
    public BackupFile getBackupFile() {
        return backupFile;
    }

    /**
     * Convenience method to get fileId.
     */
    public FileId getFileId() {
        return backupFile.getFileId();
    }

    /**
     * Convenience method to get isDirectory.
     */
    public boolean isDirectory() {
        return backupFile.isDirectory();
    }

    public boolean isNewFile() {
        return newFile;
    }

    public boolean isStateSave() {
        return (state == State.NORMAL);
    }

    public boolean isStateMetadataOnly() {
        return (state == State.METADATA);
    }

    public boolean isStateDeleted() {
        return (state == State.DELETED);
    }

    public boolean isStateRemoved() {
        return (state == State.REMOVED);
    }

    public boolean isStateRefresh() {
        return (state == State.REFRESH);
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public long getSourceLastMod() {
        return sourceLastMod;
    }

    public ByteArray getCompareKey() {
        return getCompareKey(this.sourceLastMod, this.sourceLength, getFileId());
    }

    /**
     * returns a byte array for this set of facts that can be used for comparison.
     * <p>
     * The key is 20 bytes: three bytes of inverted last modified bits, one byte of length bits, then the file id.
     */
    public static ByteArray getCompareKey(long sourceLastMod, long sourceLength, FileId fileId) {
        ByteBuffer buf = ByteBuffer.allocate(COMPARE_KEY_LEN);
        // split 21 bits of the last modified time into 3 bytes of 7 bits
        long bits = (sourceLastMod & LAST_MOD_MASK) >> 20; // shift the bits off the bottom
        byte byte3 = (byte)((bits & BYTE_MASK) ^ BYTE_MASK); // 7 bits on the bottom, invert
        bits >>= 7;
        byte byte2 = (byte)((bits & BYTE_MASK) ^ BYTE_MASK);
        bits >>= 7;
        // remaining bits, invert
        byte byte1 = (byte)(bits ^ BYTE_MASK);
        buf.put(byte1);
        buf.put(byte2);
        buf.put(byte3);

        byte byte4;
        if (sourceLength == 0)
        {
            byte4 = 0x00;
        } else if (sourceLength >= LENGTH_LIMIT) {
            byte4 = BYTE_MASK;
        } else {
            bits = sourceLength;
            bits &= 0xFE0000L; // 7, 1-bits all on top.
            byte4 = (byte)(bits >> 17);
        }

        buf.put(byte4);
        buf.put(fileId.array());
        return new ByteArray(buf.array());
    }

    /**
     * Do not synchronize for this call, do synchronize when you call it.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("FileTodoIndex[");
        buffer.append("backupFile=").append(backupFile);
        buffer.append(", newFile=").append(newFile);
        buffer.append(", state=").append(state);
        buffer.append(", sourceLength=").append(sourceLength);
        buffer.append(", sourceLastMod=").append(sourceLastMod);
        buffer.append("]");
        return buffer.toString();
    }

}
