package com.renrilin.io;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Fixed-size records laid out after an optional fixed header. Record n starts at headerSize + n *
 * recordSize, and numRecords tracks how many whole records follow the header.
 */
public class RecordFile extends DataFile {
	private static final Logger log = LoggerFactory.getLogger(RecordFile.class);

	private final ByteBuffer readRecordBuffer;
	protected final ByteBuffer writeRecordBuffer;
	protected final int recordSize;
	protected long numRecords;

	/**
	 * Initializes a {@link RecordFile} with the given path and using a record size of recordSize. No header is used with
	 * this constructor
	 * 
	 * @param path
	 * @param recordSize
	 */
	public RecordFile(String path, int recordSize) {
		this(path, recordSize, 0);
	}

	/**
	 * Initializes a {@link RecordFile} with the given path, record size of recordSize and a fixed header of size
	 * headerSize. Headers are useful for storing metadata about the file, keeping the header a constant size means that
	 * we don't need to deal with changing the size of the file if we need to update metadata
	 * 
	 * @param path
	 * @param recordSize
	 * @param headerSize
	 */
	public RecordFile(String path, int recordSize, int headerSize) {
		super(path, headerSize);
		this.recordSize = recordSize;
		// Separate read and write buffers, each exactly one record long, reused on every call.
		readRecordBuffer = ByteBuffer.allocate(this.recordSize);
		writeRecordBuffer = ByteBuffer.allocate(this.recordSize);
	}

	/**
	 * @return the record size
	 */
	public synchronized int getRecordSize() {
		return recordSize;
	}

	/**
	 * Opens the data file. If already open the same file handle is returned.
	 * 
	 * @return An open handle on this DataFile.
	 * @throws FileNotFoundException
	 * @throws IOException if the open fails.
	 * @throws FileLockException
	 */
	@Override
	public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
		// Only the first open checks the contents size; reopening an already open file returns it
		// untouched.
		if (!isOpen()) {
			super.open();
			confirmContentsSize();
		}
		return this;
	}

	/**
	 * @return the current count of records in this file.
	 */
	public synchronized long getNumRecords() {
		return numRecords;
	}

	/**
	 * When the file is first opened we need to do some init. In this case, we get the number of records that are present
	 * and make sure that the whole file consists of whole records (e.g. truncated if it does not))
	 */
	@Override
	protected void init() throws IOException {
		// Order matters: a partial trailing record is cut off first, so the division below is
		// exact. With recordSize 16 and 50 content bytes, 2 bytes are removed and numRecords
		// becomes 3.
		super.init();
		confirmContentsSize();
		numRecords = getContentsSize() / recordSize;
	}

	/**
	 * If a partial record is present, this will truncate the contents to the nearest whole record.
	 * 
	 * @throws IOException
	 */
	protected void confirmContentsSize() throws IOException {
		// Example: recordSize 16, header 8, contents 50. num is 3 and newContentsSize 48, so the
		// file is truncated to length 56.
		long contentsSize = getContentsSize();
		if (contentsSize % recordSize != 0) {
			long num = contentsSize / recordSize;
			long newContentsSize = num * recordSize;
			truncate(newContentsSize + getHeaderSize());
			String msg = "File mod does not match!  Truncated to newContentsSize=" + newContentsSize
					+ ", oldContentsSize=" + contentsSize + ", " + this;
			log.warn(msg, new DebugException(msg));
			// If truncation did not take effect, it fails hard rather than continuing with
			// misaligned records.
			if (getContentsSize() % recordSize != 0) {
				throw new DebugRuntimeException("File mod does not match AFTER attempting to truncate! " + this);
			}
		}
	}

	/**
	 * Truncates the data file by removing numberToRemove records from the end of the file
	 * 
	 * @param numberToRemove
	 * @throws IOException
	 */
	public synchronized void truncateRecords(long numberToRemove) throws IOException {
		// Removing more records than exist leaves only the header. With 10 records, removing 3
		// truncates to 7 * recordSize + headerSize.
		long numRemaining = (numberToRemove < numRecords) ? numRecords - numberToRemove : 0;
		truncate(numRemaining * recordSize + headerSize);
	}

	/**
	 * Truncates the data file by removing any records starting at recordNum and to the end of the file this is
	 * accomplished by seeking to the start of recordNum and then truncating from that position
	 * 
	 * @param recordNum
	 * @throws IOException
	 */
	public synchronized void truncateRecordsFromRecordNum(long recordNum) throws IOException {
		// Out-of-range record numbers, including negatives, are silently ignored.
		if (recordNum >= 0 && recordNum < numRecords) {
			truncate(getRecordPosition(recordNum));
		}
	}

	/**
	 * Returns the contents of the data file from startRecordNum and continuing for numRecords records. This method is
	 * equivalent to getContents(getRecordSize(), startRecordNum, numRecords);
	 * 
	 * @param startRecordNum
	 * @param numRecords
	 * @return the contents of the requested records.
	 * @throws IOException
	 */
	public synchronized byte[] getContents(long startRecordNum, int numRecords) throws IOException {
		return getContents(getRecordSize(), startRecordNum, numRecords);
	}

	/**
	 * Returns the contents of the data file from startRecordNum and continuing for numRecords records - each record
	 * length is recordSize
	 * 
	 * @param recordSize
	 * @param startRecordNum
	 * @param numRecords
	 * @return the contents of the requested records.
	 * @throws IOException
	 */
	public synchronized byte[] getContents(int recordSize, long startRecordNum, int numRecords) throws IOException {
		// numRecords * recordSize is int arithmetic. Each record is read through the shared read
		// buffer and copied out, so the result does not alias that buffer.
		ByteBuffer buf = ByteBuffer.allocate(numRecords * recordSize);

		long end = startRecordNum + numRecords;
		for (long recordNum = startRecordNum; recordNum < end; recordNum++) {
			buf.put(getRecord(recordNum).array(), 0, recordSize);
		}
		return buf.array();
	}

	/**
	 * Write a record into the underlying data file. The record is taken from the writeRecordBuffer, which is
	 * <b>exposed</b> to subclasses. Subclasses should put the record data into writeRecordBuffer and then call
	 * {@code writeRecordAtEnd()}. This will place the record at the end of the file
	 * 
	 * @throws IOException
	 */
	public synchronized void writeRecordAtEnd() throws IOException {
		// Callers must flip or position writeRecordBuffer first; write() counts its remaining
		// bytes as new records.
		write(writeRecordBuffer);
	}

	/**
	 * Write a record at the given position. Used to overwrite records.
	 * 
	 * @throws IOException
	 */
	public synchronized void writeRecordAtPosition(long position) throws IOException {
		write(writeRecordBuffer, position);
	}

	/**
	 * Write a record at the position of the given record number. Used to overwrite records.
	 * 
	 * @throws IOException
	 */
	public synchronized void writeRecordForRecordNumber(long recordNum) throws IOException {
		long position = getRecordPosition(recordNum);
		write(writeRecordBuffer, position);
	}

	@Override
	public synchronized void write(ByteBuffer src, long position) throws IOException {
		// Only writes that start at or past the current end grow numRecords. Overwrites inside the
		// existing records leave the count unchanged.
		long additionalRecords = 0;
		if (position >= getEmptyPosition()) {
			int rem = src.remaining();

			// An empty remainder on a non-empty buffer usually means it was not flipped before
			// writing.
			if (rem == 0 && src.capacity() > 0) {
				throw new DebugRuntimeException("Buffer being written has ZERO REMAINING! " + src + ", " + this);
			}
			// Appends must be whole records. Otherwise later positions computed from numRecords
			// would be misaligned.
			if ((rem % recordSize) != 0) {
				throw new DebugRuntimeException("Additional bytes mod doesn't match!! " + src + ", " + this);
			}
			additionalRecords = rem / recordSize;
		}
		super.write(src, position);
		if (additionalRecords > 0) {
			numRecords += additionalRecords;
		}
	}

	@Override
	public synchronized void write(ByteBuffer src) throws IOException {
		write(src, getEmptyPosition());
	}

	protected final long getRecordPosition(long recordNum) {
		// Computed in long because recordNum is long, so large record numbers do not wrap in int
		// arithmetic.
		return (recordSize * recordNum) + headerSize;
	}

	protected final long getEmptyPosition() {
		return (recordSize * numRecords) + headerSize;
	}

	protected final ByteBuffer getRecord(long recordNum) throws IOException {
		return getRecordAtPosition(getRecordPosition(recordNum));
	}

	/**
	 * Reads the record at the given position into the shared read buffer. The buffer is flipped so the caller can read
	 * it from index 0.
	 * 
	 * @return the read buffer holding the record
	 * @throws IOException
	 */
	protected final ByteBuffer getRecordAtPosition(long position) throws IOException {
		// Returns the shared buffer, so the next read overwrites it. Callers must copy anything
		// they need to keep.
		readRecordBuffer.clear();
		super.get(readRecordBuffer, position);
		readRecordBuffer.flip();
		return readRecordBuffer;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(super.toString());
		buffer.append(", recordSize = ").append(recordSize);
		buffer.append(", numRecords = ").append(numRecords);
		buffer.append("]");
		return buffer.toString();
	}
}
