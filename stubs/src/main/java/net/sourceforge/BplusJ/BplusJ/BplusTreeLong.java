/*
 * Stand-in for BplusTreeLong of the BplusJ library, which no registry serves: an on-disk index
 * from byte keys to long values with the members com.renrilin.bplusj.BplusTreeIndexFile calls.
 * It is not a B+ tree inside: the keys are held sorted in memory and the file is a log of
 * committed batches that is replayed on open and compacted in place when it grows stale.
 */
package net.sourceforge.BplusJ.BplusJ;

import com.renrilin.utils.ByteArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * File layout: the header (prefix, version, compacting flag, key length, node size), then batches.
 * A batch is SET and REMOVE records ended by a COMMIT record that holds the CRC32 of the batch.
 * A batch cut off by the end of the file, or failing its CRC, was never fully written and is
 * dropped; a damaged header or a compaction that did not finish makes the file unreadable.
 */
public class BplusTreeLong {

    public static final byte[] HEADERPREFIX = { 'B', 'p', 'J', 'L' };

    private static final byte VERSION = 1;
    private static final int FLAG_OFFSET = HEADERPREFIX.length + 1;
    private static final int HEADER_LENGTH = FLAG_OFFSET + 1 + 4 + 4;

    private static final int SET = 1;
    private static final int REMOVE = 2;
    private static final int COMMIT = 3;

    /**
     * Compaction runs once the records in the file outnumber twice the live keys plus this.
     */
    private static final int STALE_RECORD_ALLOWANCE = 1024;

    private RandomAccessFile file;
    private final int keyLength;
    private final TreeMap<ByteArray, Long> entries;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final DataOutputStream pendingOut = new DataOutputStream(pending);
    private long committedEnd;
    private long recordsInFile;
    private int pendingRecords;

    private BplusTreeLong(RandomAccessFile file, int keyLength, Comparator<ByteArray> comparator) {
        this.file = file;
        this.keyLength = keyLength;
        this.entries = new TreeMap<ByteArray, Long>(comparator);
    }

    /**
     * Formats the file as an empty index, dropping whatever it held.
     */
    public static BplusTreeLong initializeInStream(RandomAccessFile file, int keyLength, int nodeSize,
            Comparator<ByteArray> comparator) throws IOException {
        file.setLength(0);
        file.write(HEADERPREFIX);
        file.writeByte(VERSION);
        file.writeByte(0);
        file.writeInt(keyLength);
        file.writeInt(nodeSize);
        BplusTreeLong tree = new BplusTreeLong(file, keyLength, comparator);
        tree.committedEnd = HEADER_LENGTH;
        return tree;
    }

    /**
     * Reads an index written before, keeping every committed batch.
     */
    public static BplusTreeLong setupFromExistingStream(RandomAccessFile file, Comparator<ByteArray> comparator)
            throws IOException, BplusTreeException, BufferFileException {
        if (file.length() < HEADER_LENGTH) {
            throw new BufferFileException("File too short for an index header: " + file.length() + " bytes");
        }
        file.seek(0);
        byte[] prefix = new byte[HEADERPREFIX.length];
        file.readFully(prefix);
        if (!Arrays.equals(prefix, HEADERPREFIX) || file.readByte() != VERSION) {
            throw new BplusTreeException("Not an index file of this version");
        }
        if (file.readByte() != 0) {
            throw new BplusTreeException("Compaction of the index did not finish");
        }
        BplusTreeLong tree = new BplusTreeLong(file, file.readInt(), comparator);
        tree.load();
        return tree;
    }

    /**
     * Replays the batches in order. Only the end of the log is ever written, so the first batch
     * that is cut off or fails its checks marks where a write was interrupted; it and anything
     * after it are dropped.
     */
    private void load() throws IOException {
        entries.clear();
        recordsInFile = 0;
        file.seek(HEADER_LENGTH);
        DataInputStream in = new DataInputStream(new BufferedInputStream(Channels.newInputStream(file.getChannel())));
        List<Object[]> batch = new ArrayList<Object[]>();
        CRC32 crc = new CRC32();
        long pos = HEADER_LENGTH;
        long end = HEADER_LENGTH;
        try {
            int op;
            while ((op = in.read()) == SET || op == REMOVE || op == COMMIT) {
                pos++;
                crc.update(op);
                if (op == COMMIT) {
                    pos += 4;
                    if ((in.readInt() & 0xffffffffL) != crc.getValue()) {
                        break;
                    }
                    for (Object[] record : batch) {
                        if (record[1] != null) {
                            entries.put((ByteArray) record[0], (Long) record[1]);
                        } else {
                            entries.remove(record[0]);
                        }
                    }
                    recordsInFile += batch.size();
                    batch.clear();
                    crc.reset();
                    end = pos;
                    continue;
                }
                int length = in.readUnsignedShort();
                if (length > keyLength) {
                    break;
                }
                byte[] key = new byte[length];
                in.readFully(key);
                crc.update(length >> 8);
                crc.update(length);
                crc.update(key);
                pos += 2 + length;
                Long value = null;
                if (op == SET) {
                    value = in.readLong();
                    crc.update(longBytes(value));
                    pos += 8;
                }
                batch.add(new Object[] { new ByteArray(key), value });
            }
        } catch (EOFException torn) {
            // The last batch was cut off before its commit record: it was never committed.
        }
        committedEnd = end;
        if (file.length() > end) {
            try {
                file.setLength(end);
            } catch (IOException readOnly) {
                // Opened read-only: nothing will be written after the committed batches.
            }
        }
    }

    private static byte[] longBytes(long v) {
        return ByteBuffer.allocate(8).putLong(v).array();
    }

    private void checkKey(ByteArray key) throws BplusTreeBadKeyValue {
        if (key == null || key.length() > keyLength) {
            throw new BplusTreeBadKeyValue("Key must be at most " + keyLength + " bytes: " + key);
        }
    }

    private void checkOpen() throws BplusTreeException {
        if (file == null) {
            throw new BplusTreeException("Index is shut down");
        }
    }

    /**
     * The cache limit of a node-based tree; this index keeps all keys in memory, so it has
     * nothing to bound.
     */
    public void setFootPrintLimit(int nodes) {
    }

    public synchronized boolean isOpen() {
        return file != null;
    }

    public synchronized long get(ByteArray key) throws BplusTreeException {
        checkOpen();
        checkKey(key);
        Long value = entries.get(key);
        if (value == null) {
            throw new BplusTreeKeyMissing("Key not found: " + key);
        }
        return value;
    }

    public synchronized boolean containsKey(ByteArray key) throws BplusTreeException {
        checkOpen();
        checkKey(key);
        return entries.containsKey(key);
    }

    public synchronized void set(ByteArray key, long value) throws BplusTreeException, IOException {
        checkOpen();
        checkKey(key);
        byte[] bytes = key.array().clone();
        writeRecord(SET, bytes);
        pendingOut.writeLong(value);
        entries.put(new ByteArray(bytes), value);
    }

    public synchronized void removeKey(ByteArray key) throws BplusTreeException, IOException {
        checkOpen();
        checkKey(key);
        if (entries.remove(key) == null) {
            throw new BplusTreeKeyMissing("Key not found: " + key);
        }
        writeRecord(REMOVE, key.array());
    }

    private void writeRecord(int op, byte[] key) throws IOException {
        pendingOut.writeByte(op);
        pendingOut.writeShort(key.length);
        pendingOut.write(key);
        pendingRecords++;
    }

    /**
     * Returns the smallest key, or null when the index is empty.
     */
    public synchronized ByteArray firstKey() throws BplusTreeException {
        checkOpen();
        return entries.isEmpty() ? null : entries.firstKey();
    }

    /**
     * Returns the smallest key after the given one, which need not be in the index, or null.
     */
    public synchronized ByteArray nextKey(ByteArray afterThisKey) throws BplusTreeException {
        checkOpen();
        return afterThisKey != null ? entries.higherKey(afterThisKey) : null;
    }

    /**
     * Writes the changes made since the last commit to the file as one batch.
     */
    public synchronized void commit() throws BplusTreeException, IOException {
        checkOpen();
        if (pending.size() == 0) {
            return;
        }
        pendingOut.writeByte(COMMIT);
        byte[] batch = pending.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(batch);
        pendingOut.writeInt((int) crc.getValue());
        file.seek(committedEnd);
        pending.writeTo(new RandomAccessFileOutput(file));
        committedEnd = file.getFilePointer();
        recordsInFile += pendingRecords;
        pendingRecords = 0;
        pending.reset();
        if (recordsInFile > 2L * entries.size() + STALE_RECORD_ALLOWANCE) {
            compact();
        }
    }

    /**
     * Rewrites the file as one batch of the live keys. The header flag is set for the rewrite, so
     * a rewrite cut short leaves a file that will not open rather than one that lost keys quietly.
     */
    private void compact() throws IOException {
        file.seek(FLAG_OFFSET);
        file.writeByte(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (Map.Entry<ByteArray, Long> entry : entries.entrySet()) {
            byte[] key = entry.getKey().array();
            data.writeByte(SET);
            data.writeShort(key.length);
            data.write(key);
            data.writeLong(entry.getValue());
        }
        data.writeByte(COMMIT);
        CRC32 crc = new CRC32();
        crc.update(out.toByteArray());
        data.writeInt((int) crc.getValue());
        file.seek(HEADER_LENGTH);
        out.writeTo(new RandomAccessFileOutput(file));
        committedEnd = file.getFilePointer();
        file.setLength(committedEnd);
        file.seek(FLAG_OFFSET);
        file.writeByte(0);
        recordsInFile = entries.size();
    }

    /**
     * Reads the file again, dropping changes not committed and any damaged end of the log; with
     * correctErrors the file is then rewritten holding only the live keys.
     */
    public synchronized void recover(boolean correctErrors) throws BplusTreeException, IOException {
        checkOpen();
        pending.reset();
        pendingRecords = 0;
        load();
        if (correctErrors) {
            compact();
        }
    }

    /**
     * Closes the file; changes not committed are lost.
     */
    public synchronized void shutdown() throws IOException {
        if (file != null) {
            RandomAccessFile f = file;
            file = null;
            pending.reset();
            pendingRecords = 0;
            f.close();
        }
    }

    private static final class RandomAccessFileOutput extends OutputStream {
        private final RandomAccessFile file;

        RandomAccessFileOutput(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        public void write(int b) throws IOException {
            file.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            file.write(b, off, len);
        }
    }
}
