/*
 * Wraps a RandomAccessFile and its FileChannel to read and write bytes, buffers and fixed-size
 * primitives at absolute positions, with an optional header of headerSize bytes at offset 0.
 * open() creates the RandomAccessFile in "r" or "rw" mode, seeds dataSize from the channel size,
 * marks the file open and calls init(), which writes an initial header when the file is shorter
 * than headerSize. Writes funnel through writeToFile, which drains the buffer and grows dataSize.
 * Reads turn failures into DataFileClosedException or DataFileIOException after re-checking with
 * checkOpen(). Subclasses hook in through init, getInitHeaderBytes, fillHeader and cleanup.
 */
package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Simple wrapper around {@link RandomAccessFile}. Provides a useful set of common reading and writing functions around a
 * regular file.
 */
public class DataFile extends ADataFile {

    private static final Logger log = LoggerFactory.getLogger(DataFile.class);

    /**
     * Read only by the constructor when it gets a null readOnly, so changing it affects instances
     * built afterwards, not existing ones.
     */
    private static boolean readOnlyDefault = false;

    /**
     * Scratch buffers reused by each primitive get/write of the matching width; they are per
     * instance and touched only inside synchronized methods, and their byte order is set once in
     * the constructor.
     */
    private final ByteBuffer byteBuf = ByteBuffer.allocate(1);
    private final ByteBuffer shortBuf = ByteBuffer.allocate(2);
    private final ByteBuffer intBuf = ByteBuffer.allocate(4);
    private final ByteBuffer longBuf = ByteBuffer.allocate(8);
    private final ByteBuffer doubleBuf = ByteBuffer.allocate(8);

    /**
     * Holds the header image: written by writeHeader(byte[]) and saveHeader, loaded by readHeader.
     */
    protected final ByteBuffer headerBuffer;

    private final File path;
    private final boolean readOnly;
    private RandomAccessFile raf;

    /**
     * Read once from a system property, defaulting to true; when set, closeFile() flushes file
     * content before closing.
     */
    private final boolean forceWhenClosing;

    private boolean alwaysForce; // if should call force() after every write
    /**
     * Updated only by open, truncate, writeToFile and delete, so it does not follow changes made
     * to the file through other handles.
     */
    private long dataSize; // size of the file, including the header
    /**
     * Starts true so isOpen() is false until open() succeeds.
     */
    private boolean closed = true;
    protected final int headerSize;

    public static void setReadOnlyMode() {
        setReadOnlyMode(true);
    }

    /**
     * Only the static default changes, so instances that already fixed their readOnly flag are
     * unaffected.
     */
    static void setReadOnlyMode(boolean readOnly) {
        log.info("DataFile.setReadOnlyMode(" + readOnly + ")");
        readOnlyDefault = readOnly;
    }

    /**
     * Defaults to {@link #readOnlyDefault}.
     * 
     * @see #setReadOnlyMode(boolean)
     */
    boolean isReadOnly() {
        return readOnly;
    }

    public DataFile(String path) {
        this(path, 0);
    }

    public DataFile(String path, int headerSize) {
        this(path, headerSize, null, null);
    }

    public DataFile(String path, int headerSize, Boolean readOnly) {
        this(path, headerSize, readOnly, null);
    }

    /**
     * @param headerSize Optional - We include logic to conditionally init the header if NOT present, but implementors
     *        could override {@link #init()} and do this logic there.
     */
    public DataFile(String path, int headerSize, Boolean readOnly, ByteOrder order) {
        // A headerSize of 0 gives an empty header buffer and disables header initialisation in
        // init(); a negative size makes ByteBuffer.allocate throw.
        this.path = new File(path);
        this.headerSize = headerSize;
        this.headerBuffer = ByteBuffer.allocate(this.headerSize);
        this.forceWhenClosing = SystemProperties
                .getOptionalBoolean(IDataFile.FORCE_FILE_CHANNEL_DURING_CLOSE, true);

        // A null order keeps ByteBuffer's default big-endian order for all buffers.
        if (order != null) {
            byteBuf.order(order);
            shortBuf.order(order);
            intBuf.order(order);
            longBuf.order(order);
            doubleBuf.order(order);
            headerBuffer.order(order);
        }
        this.readOnly = (readOnly ==null)?readOnlyDefault:readOnly.booleanValue();
    }

    public final int getHeaderSize() {
        return headerSize;
    }

    @Override
    public final File getPath() {
        return path;
    }

    public String getParentPath() {
        return getPath().getParent();
    }

    public boolean exists() {
        return getPath().exists();
    }

    public long length() {
        return getPath().length();
    }

    public boolean canWrite() {
        return getPath().canWrite();
    }

    public final void setAlwaysForce(boolean alwaysForce) {
        this.alwaysForce = alwaysForce;
    }

    @Override
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        if (!isOpen()) {
            closeFile();
            // Releases any RandomAccessFile left from an earlier open() whose size() call failed,
            // since closed was still true in that case.
            raf = new RandomAccessFile(path, isReadOnly() ? "r" : "rw");
            try {
                dataSize = raf.getChannel().size();
            } catch (IOException e) {
                throw new DataFileIOException("open(): " + this, e);
            }
            if(log.isTraceEnabled())
                log.trace("OPENED::: " + this);
            closed = false;
            // init runs only after closed is cleared, so header writes and the checkOpen() in
            // their error paths see an open file.
            init();
        } else {
            if(log.isTraceEnabled())
                log.trace("DataFile already open. " + this);
        }
        return this;
    }

    /**
     * A cleanup() failure is logged and swallowed so the underlying file is still closed.
     */
    @Override
    public final void close() {
        try {
            cleanup();
        } catch (Throwable e) {
            log.warn("Exception in cleanup() while closing file - " + this + ", e=" + e, e);
        }

        closeFile();

        if(log.isTraceEnabled())
            log.trace("CLOSED::: " + this);
    }

    /**
     * Cleanup all used resources prior to closing the underlying file. Override this method to do any necessary cleanup.
     */
    protected void cleanup() {
        // subclasses can override to cleanup
    }

    /**
     * Marks closed and detaches raf before flushing and closing, so getRaf() and isOpen() report
     * closed from the start; force(false) flushes content but not metadata, and both force and
     * close failures are only traced.
     */
    private void closeFile() {
        closed = true;
        RandomAccessFile rafRef = raf;
        if (rafRef != null) {
            raf = null;

            if (forceWhenClosing) {
                try {
                    FileChannel channel = rafRef.getChannel();
                    if (channel.isOpen())
                        channel.force(false);
                } catch (Throwable e) {
                    log.trace("Exception forcing write during close - " + this + ", e=" + e, e);
                }
            }

            try {
                rafRef.close();
            } catch (Throwable e) {
                log.trace("Exception closing file - " + this + ", e=" + e, e);
            }
        }
    }

    private RandomAccessFile getRaf() throws DataFileClosedException {
        if (raf != null)
            return raf;
        throw new DataFileClosedException("Data file is closed! " + this);
    }

    protected FileDescriptor getFD() throws IOException, DataFileClosedException {
        if (raf != null)
            return raf.getFD();
        throw new DataFileClosedException("Data file is closed! " + this);
    }

    protected boolean isOpen() {
        return !closed && raf != null;
    }

    /**
     * Beyond the flags, an invalid descriptor, a closed channel or a path that no longer exists on
     * disk is also reported as closed.
     */
    @Override
    public final void checkOpen() throws DataFileClosedException {
        if (!isOpen())
            throw new DataFileClosedException("Data file is closed! " + this);

        RandomAccessFile rafRef = raf;
        FileDescriptor fd;
        try {
            fd = rafRef.getFD();
        } catch (IOException e) {
            throw new DataFileClosedException("Exception getting FD in checkOpen() " + e + ", " + this);
        }
        boolean valid = fd.valid() && rafRef.getChannel().isOpen() && path.exists();
        if (!valid)
            throw new DataFileClosedException(
                    "Data file is closed - invalid! fd.valid()=" + fd.valid() + ", channel.isOpen()=" + rafRef.getChannel().isOpen()
                            + ", path.exists()=" + path.exists() + "; " + this);
    }

    @Override
    public synchronized void clear() throws IOException {
        // truncate(0) sets dataSize to 0 and then init() rewrites the initial header when
        // headerSize is positive.
        truncate(0);
    }

    /**
     * Closes before deleting; dataSize is reset only when the delete succeeds, and read-only
     * instances refuse without closing.
     */
    @Override
    public boolean delete() {
        if (isReadOnly()) {
            log.warn("read-only mode: can't delete " + path);
            return false;
        }
        close();
        boolean deleted = path.delete();
        if (deleted)
            dataSize = 0;
        return deleted;
    }

    /**
     * Example: headerSize 16 on a new empty file gives dataSize 0 < 16, so 16 bytes from
     * getInitHeaderBytes() are written and dataSize becomes 16; in read-only mode writeToFile
     * returns without writing, so nothing changes.
     */
    protected void init() throws IOException {
        // conditionally init the header here if not already there
        if (headerSize > 0 && getDataSize() < headerSize) {
            byte[] headerBytes = getInitHeaderBytes();
            writeHeader(headerBytes);
        }
    }

    protected byte[] getInitHeaderBytes() {
        return new byte[headerSize];
    }

    /**
     * The array must be exactly headerSize long; clear, put and flip leave the buffer ready to
     * write from position 0 up to headerSize.
     */
    protected final synchronized void writeHeader(byte[] headerBytes) throws IOException {
        if (headerBytes.length == headerSize) {
            headerBuffer.clear();
            headerBuffer.put(headerBytes);
            headerBuffer.flip();
            writeHeader();
        } else {
            throw new DebugRuntimeException(
                    "Header bytes length DOES NOT MATCH header size! headerBytes.length=" + headerBytes.length + ", headerSize=" + headerSize);
        }
    }

    /**
     * fillHeader() runs between clear and flip, so only the bytes an override puts into
     * headerBuffer are written; if it puts none, the limit is 0 and nothing is written.
     */
    protected final synchronized void saveHeader() throws IOException {
        headerBuffer.clear();
        fillHeader();
        headerBuffer.flip();
        writeHeader();
    }

    protected synchronized void fillHeader() {
        // implementors can override and fill in the header here
    }

    protected final synchronized void writeHeader() throws IOException {
        writeToFile(headerBuffer, 0);
    }

    /**
     * After the flip the buffer holds what was read from offset 0; a file shorter than headerSize
     * yields a smaller limit, and a read at end of file yields limit 0.
     */
    protected final synchronized void readHeader() throws IOException {
        headerBuffer.clear();
        get(headerBuffer, 0);
        headerBuffer.flip();
    }

    /**
     * Bytes beyond the end of a short file stay zero in the returned array.
     */
    protected final synchronized byte[] getHeader() throws IOException {
        byte[] bytes = new byte[headerSize];
        get(bytes, 0);
        return bytes;
    }

    /**
     * dataSize is re-read from the channel after truncating, and init() rebuilds the header if the
     * new size is below headerSize. DataFileClosedException is an IOException subclass, so it is
     * rethrown first unchanged; other IOExceptions run checkOpen(), which may throw the closed
     * exception instead of DataFileIOException.
     */
    public synchronized void truncate(long size) throws IOException {
        try {
            FileChannel channel = getRaf().getChannel();
            channel.truncate(size);
            dataSize = channel.size();
            init();
        } catch (DataFileClosedException e) { // catch it before the IOE catch
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("truncate(): " + this, e);
        }
    }

    public final synchronized long getDataSize() {
        return dataSize;
    }

    /**
     * Example: dataSize 100 with headerSize 16 gives 84; dataSize 10 gives 0.
     */
    public final synchronized long getContentsSize() {
        // has to be greater than header size to have data
        return dataSize > headerSize ? dataSize - headerSize : 0;
    }

// ---------------------------------------------------------------------------------------------
// IO
// ---------------------------------------------------------------------------------------------

    public synchronized void write(ByteBuffer src, long position) throws IOException {
        writeToFile(src, position);
    }

    /**
     * In read-only mode this logs and returns without throwing. Positional channel writes do not
     * move the channel's position; the loop stops when the buffer is drained or a write returns 0.
     * Example: 20 bytes at position 90 with dataSize 100 raise dataSize to 110. The length
     * mismatch check runs after dataSize is updated.
     */
    protected final synchronized void writeToFile(ByteBuffer src, long position) throws IOException {
        if (isReadOnly()) {
            log.warn("read-only mode: can't write to " + path);
            return;
        }
        try {
            int originalRem = src.remaining();
            FileChannel channel = getRaf().getChannel();

            // need to make sure that ALL of the data was written for this buffer
            // since channel.write() MAY not write it all at one time
            int bytesWritten;
            int totalBytesWritten = 0;
            do {
                bytesWritten = channel.write(src, position + totalBytesWritten);
                totalBytesWritten += bytesWritten;
            }
            while (src.hasRemaining() && bytesWritten > 0);

            long endOfWrite = position + totalBytesWritten;
            if (endOfWrite > dataSize)
                dataSize = endOfWrite;

            if (totalBytesWritten != originalRem)
                throw new DebugRuntimeException(
                        "Bytes written DOES NOT MATCH num in buffer - originalRem=" + originalRem + ", totalBytesWritten=" + totalBytesWritten
                                + ", " + this);
            if (alwaysForce)
                channel.force(false);
        } catch (DataFileClosedException e) { // catch it before the IOE catch
            throw e;
        } catch (IOException e) {
            checkOpen();
            String msg = e.getMessage();
            // Failures whose message contains "not enough space" or "File too large" are reported
            // as DataFileTooLargeException, all others as DataFileIOException.
            if (msg != null && (msg.indexOf("not enough space") > -1 || msg.indexOf("File too large") > -1))
                throw new DataFileTooLargeException("write(): " + this, e);
            throw new DataFileIOException("write(): " + this, e);
        }
    }

    /**
     * Appends at the tracked dataSize through the overridable write(ByteBuffer, long).
     */
    public synchronized void write(ByteBuffer src) throws IOException {
        write(src, dataSize);
    }

    public synchronized byte[] getBytes(int size, long position) throws IOException {
        byte[] buf = new byte[size];
        get(buf, position);
        return buf;
    }

    /**
     * Seeks the RandomAccessFile's file pointer, unlike the ByteBuffer reads, which are
     * positional; read may fill fewer than dst.length bytes and returns -1 at end of file.
     */
    public synchronized int get(byte[] dst, long position) throws IOException {
        try {
            RandomAccessFile r = getRaf();
            r.seek(position);
            return r.read(dst);
        } catch (DataFileClosedException e) { // catch it before the IOE catch
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("get(): " + this, e);
        }
    }

    /**
     * Returns the channel's count, which may be less than dst.remaining() or -1 at end of file;
     * the buffer's position advances by what was read.
     */
    public synchronized int get(ByteBuffer dst, long position) throws IOException {
    	try {
    		return getRaf().getChannel().read(dst, position);
        } catch (DataFileClosedException e) { // catch it before the IOE catch
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("get(): " + this, e);
        }    	
    }
    
    /**
     * The read count is ignored: at or past end of file nothing is read, the flip leaves limit 0
     * and the following get() throws BufferUnderflowException.
     */
    public synchronized byte get(long position) throws IOException {
        byteBuf.clear();
        try {
            getRaf().getChannel().read(byteBuf, position);
        } catch (DataFileClosedException e) { // catch it before the IOE catch
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("get(): " + this, e);
        }
        byteBuf.flip();
        return byteBuf.get();
    }

    /**
     * A partial read, e.g. 1 of 2 bytes near end of file, leaves too few bytes and getShort()
     * throws BufferUnderflowException; the same holds for getInt, getLong and getDouble.
     */
    public synchronized short getShort(long position) throws IOException {
        shortBuf.clear();
        try {
            getRaf().getChannel().read(shortBuf, position);
        } catch (DataFileClosedException e) { // catch it before the IOE catch
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getShort(): " + this, e);
        }
        shortBuf.flip();
        return shortBuf.getShort();
    }

    public synchronized int getInt(long position) throws IOException {
        intBuf.clear();
        try {
            getRaf().getChannel().read(intBuf, position);
        } catch (DataFileClosedException e) { // catch it before the IOE catch
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getInt(): " + this, e);
        }
        intBuf.flip();
        return intBuf.getInt();
    }

    public synchronized long getLong(long position) throws IOException, BufferUnderflowException {
        longBuf.clear();
        try {
            getRaf().getChannel().read(longBuf, position);
        } catch (DataFileClosedException e) { // catch it before the IOE catch
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getLong(): " + this, e);
        }
        longBuf.flip();
        return longBuf.getLong();
    }

    public synchronized double getDouble(long position) throws IOException {
        doubleBuf.clear();
        try {
            getRaf().getChannel().read(doubleBuf, position);
        } catch (DataFileClosedException e) { // catch it before the IOE catch
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("getDouble(): " + this, e);
        }
        doubleBuf.flip();
        return doubleBuf.getDouble();
    }

    /**
     * Primitive writes go through write(ByteBuffer, long), so a subclass override of it also sees
     * these writes.
     */
    public synchronized void write(long position, byte value) throws IOException {
        byteBuf.clear();
        byteBuf.put(value).flip();
        write(byteBuf, position);
    }

    public synchronized void writeShort(long position, short value) throws IOException {
        shortBuf.clear();
        shortBuf.putShort(value).flip();
        write(shortBuf, position);
    }

    public synchronized void writeInt(long position, int value) throws IOException {
        intBuf.clear();
        intBuf.putInt(value).flip();
        write(intBuf, position);
    }

    public synchronized void writeLong(long position, long value) throws IOException {
        longBuf.clear();
        longBuf.putLong(value).flip();
        write(longBuf, position);
    }

    public synchronized void writeDouble(long position, double value) throws IOException {
        doubleBuf.clear();
        doubleBuf.putDouble(value).flip();
        write(doubleBuf, position);
    }

    /**
     * Copies from offset 0, header included, up to length(), the on-disk size rather than
     * dataSize; the loop ends when everything is sent or a call transfers 0 bytes.
     */
    public synchronized void transferTo(WritableByteChannel target) throws IOException {
        try {
            FileChannel channel = getRaf().getChannel();
            long total = length();
            long transferred = 0;
            long count;
            do {
                count = channel.transferTo(transferred, total - transferred, target);
                transferred += count;
            }
            while (transferred < total && count > 0);
        } catch (DataFileClosedException e) { // catch it before the IOE catch
            throw e;
        } catch (IOException e) {
            checkOpen();
            throw new DataFileIOException("transferTo(): " + this, e);
        }
    }

// ---------------------------------------------------------------------------------------------
// STUFF
// ---------------------------------------------------------------------------------------------

    public static void open(IDataFile dataFile) throws IOException {
        // Null-tolerant helpers: a null file is ignored, and delete returns false for it.
        if (dataFile != null)
            dataFile.open();
    }

    public static void close(IDataFile dataFile) {
        if (dataFile != null)
            dataFile.close();
    }

    public static boolean delete(IDataFile dataFile) {
        if (dataFile != null)
            return dataFile.delete();
        return false;
    }

    @Override
    public String toString() {
        // Includes the closed flag and dataSize, so exception messages built from this show the
        // state at failure.
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        sb.append("path = ").append(path);
        sb.append(", closed = ").append(closed);
        sb.append(", dataSize = ").append(dataSize);
        sb.append(", headerSize = ").append(headerSize);
        sb.append("]");
        return sb.toString();
    }

}
