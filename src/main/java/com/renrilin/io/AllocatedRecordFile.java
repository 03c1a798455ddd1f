package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes Records to appropriate position of the file based on record number.
 * <ul>
 * <li>
 * The Data File is split into a fixed sized Header and an optional Contents.</li>
 * <li>
 * The size of the Header is determined by the subclass.</li>
 * <li>
 * The Contents are automatically expanded when maximum capacity is filled.</li>
 * </ul>
 * <table border="1">
 * <tr>
 * <th>Index</th>
 * <th>Data</th>
 * </tr>
 * <tr>
 * <td>0</td>
 * <td rowspan="2">Fixed Header: Not readable as Records</td>
 * </tr>
 * <tr>
 * <td>{@code headerSize-1}</td>
 * </tr>
 * <tr>
 * <td>{@code headerSize}</td>
 * <td rowspan="5">Optional Contents for Records: {@code 0 <= index < fileSize - headerSize}. {@code fileSize} will
 * always be a multiple of {@code recordSize}.</td>
 * </tr>
 * <tr>
 * <td>{@code headerSize+1}</td>
 * </tr>
 * <tr><td>:</td></tr>
 * <tr>
 * <td>{@code headerSize+fileSize-1}</td>
 * </tr>
 * </table>
 */
public class AllocatedRecordFile extends RecordFile {

    private final static Logger log = LoggerFactory.getLogger(AllocatedRecordFile.class);

    // 8 bytes for the long that stores the numRecords
    private static final long HEADER_SIZE = 8L;

    /** The default byte value for new, empty record slots. */
    protected static final byte EMPTY_BYTE = -1;

    private final byte[] emptyRecord;
    private final int allocateSize;

    /** The number of underlying file bytes that are split into record-sized buckets. */
    private long numSlots;

    /**
     * headerSize must cover the 8-byte record count at offset 0, and allocateSize must be a
     * positive multiple of recordSize. Example: recordSize 16 with allocateSize 4096 grows the
     * file by 256 slots at a time.
     */
    public AllocatedRecordFile(String path, int recordSize, int allocateSize, int headerSize) {
        super(path, recordSize, headerSize);

        if (headerSize < HEADER_SIZE)
            throw new DebugRuntimeException("INVALID headerSize=" + headerSize + ", Must be at least " + HEADER_SIZE
                + " bytes!, " + "path=" + path);
        if (allocateSize < recordSize || allocateSize % recordSize != 0)
            throw new DebugRuntimeException("INVALID allocateSize=" + allocateSize + ", recordSize=" + recordSize
                + ", path=" + path);

        this.allocateSize = allocateSize;
        emptyRecord = getEmptyRecord();
    }

    /**
     * Every byte is EMPTY_BYTE, so a real record consisting entirely of -1 bytes is
     * indistinguishable from a free slot.
     */
    protected byte[] getEmptyRecord() {
        byte[] empty = new byte[recordSize];
        for (int i = 0; i < empty.length; i++)
            empty[i] = EMPTY_BYTE;
        return empty;
    }
    
    @Override
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        IDataFile dataFile = super.open();
        // When every slot is already in use, this grows the file so there is always at least one
        // free slot after opening.
        allocate(true);
        return dataFile;
    }

    /**
     * Cleans up and then saves the header if the file is still open.
     */
    @Override
    protected void cleanup() {
        // The header is written after the parent cleanup runs and only while the file is still
        // open; a write failure is only logged.
        super.cleanup();
        try {
            if (isOpen())
                saveHeader();
        } catch (IOException e) {
            log.warn("Exception writing numRecords to header! " + e + ", " + this);
        }
    }

    private long readNumRecordsFromHeader() throws IOException {
        long numRecords = getLong(0L); // numRecords
        return numRecords;
    }

    /**
     * Subclasses must call this method in their overridden {@code fillHeader} method after filling in their necessary
     * header fields.
     */
    @Override
    protected synchronized void fillHeader() {
        super.fillHeader();
        // The record count goes right after whatever the superclass put in the header, matching
        // the read at offset 0.
        headerBuffer.putLong(numRecords);
    }

    /**
     * Init method which computes numslots and numRecords.
     * 
     * @throws IOException
     *             if any IO errors on file open or read.
     */
    @Override
    protected void init() throws IOException {
        super.init();
        // numSlots must be computed first, because initNumRecords bounds the header value by it.
        initNumSlots();
        initNumRecords();
    }

    private void initNumSlots() throws IOException {
        numSlots = getContentsSize() / recordSize;
    }

    private void initNumRecords() throws IOException {
        long fromHeader = readNumRecordsFromHeader();

        if (numSlots != 0) {
            // A stored count that is negative or larger than the file's capacity is discarded and
            // the scan starts from 0.
            if (fromHeader < 0 || fromHeader > numSlots) {
                fromHeader = 0;
            }
            // Pretend that we know that all the empty record slots must be at
            // the end of this file and not let the header value be precisely
            // accurate. This is not a great assumption.
            long i = fromHeader - 1; // Decrement the header first.
            // Steps back over trailing empty slots. Example: header 10 with slots 8 and 9 empty
            // leaves i at 7.
            while (i >= 0) {
                ByteBuffer record = getRecord(i);
                if (!isEmpty(record))
                    break;
                i--;
            }
            // At this point, i is pointing to the last non-empty record,
            // unless everything was empty, then it's pointing to -1.
            if (i < 0)
                i = 0;
            // Then moves forward to the first empty slot. Any records past a gap are ignored, so
            // this count assumes empty slots are contiguous at the end.
            while (i < numSlots) {
                ByteBuffer record = getRecord(i);
                if (isEmpty(record))
                    // init numRecords to the first empty slot number
                    break;
                i++;
            }
            // At this point, i is pointing to the first empty slot or beyond
            // the end of the file, either way it means there's no more non-empty
            // slots after it.
            numRecords = i;
        } else {
            numRecords = 0;
        }
        // The header is rewritten only when the scan corrected the stored count.
        if (fromHeader != numRecords) {
            saveHeader();
        }
    }

    public int getAllocateSize() {
        return allocateSize;
    }

    public final long getNumSlots() {
        return numSlots;
    }

    /**
     * Only allocates a new section of the file when needed.
     * 
     * @param init
     *            if true, renews in memory representations of the {@code numSlots} and {@code numRecords} internal
     *            fields.
     * @throws IOException
     *             if any errors on file open, create, or read.
     */
    private void allocate(boolean init) throws IOException {
        // Growth happens only when the slots are exactly full; any other count leaves the file
        // unchanged.
        if (numSlots == getNumRecords()) {
            long start = System.currentTimeMillis();
            int numAdditionalSlots = allocateSize / recordSize;
            long startRecNum = getNumRecords();
            long endRecNum = startRecNum + numAdditionalSlots;
            for (long recordNum = startRecNum; recordNum < endRecNum; recordNum++) {
                writeEmpty(recordNum);
            }
            if (init) {
                // On open or truncate, the full rescan recomputes numRecords from the contents.
                init(); // re-compute numSlots now that there are some and re-compute number of records by scanning
            } else {
                confirmContentsSize();
                // On a write, the count is already known: it is the old end, before the new empty
                // slots.
                numRecords = startRecNum;
                initNumSlots();
                saveHeader();
            }
            log.info("Done allocating space. time(ms)=" + (System.currentTimeMillis() - start)
                + ", numAdditionalSlots=" + numAdditionalSlots + ", " + this);
        }
    }

    /**
     * Write an empty record to the file at the specified recordNum.
     * 
     * @param recordNum
     *            the record number where the empty record will be written.
     * @throws IOException
     *             IOException is thrown when cannot write record.
     */
    void writeEmpty(long recordNum) throws IOException {
        // Uses the shared write buffer, so callers must hold the instance lock, as the
        // synchronized callers do.
        writeRecordBuffer.clear();
        writeRecordBuffer.put(emptyRecord);
        writeRecordBuffer.flip();
        writeRecordForRecordNumber(recordNum);
    }

    @Override
    public synchronized void truncate(long size) throws IOException {
        super.truncate(size);
        allocate(true);
    }

    /**
     * Writes through to the underlying record file, then allocates another section of empty slots once every slot is
     * in use.
     * 
     * @throws IOException
     *             if anything wrong during file write.
     */
    @Override
    public synchronized void write( ByteBuffer src, long position) throws IOException {
        // update the recordfile first
        super.write(src, position);
        // now that the recordfile is updated, we can do allocate if we hit a
        // boundary
        if (numSlots == getNumRecords()) {
            allocate(false);
        }
    }

    protected boolean isEmpty(ByteBuffer record) {
        // A record is empty if it is missing, or if it has the full record size and every byte is EMPTY_BYTE
        return (record == null || record.remaining() == recordSize && ByteArray.equals(emptyRecord, record.array()));
    }

    protected synchronized boolean containsRecordNumber(long recordNum) throws IOException {
        // Slots at or past numRecords are reported absent without reading the file.
        if (recordNum < 0 || recordNum >= numRecords)
            return false;
        ByteBuffer record = getRecord(recordNum);
        return !isEmpty(record);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", allocateSize = ").append(allocateSize);
        buffer.append(", numSlots = ").append(numSlots);
        buffer.append("]");
        return buffer.toString();
    }
}
