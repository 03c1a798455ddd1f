/*
 * Wraps one open native LevelDB database and exposes put, get, delete, batched writes, iteration,
 * compaction and size estimates on byte-array keys. The constructor turns the Options into one
 * native write-options object and one read-options object, and every later call reuses them. Each
 * operation first checks that the DB is still open and, for writes, that it is not read-only. Each
 * native call that reports failure fills an error pointer, and Util.checkError turns that into an
 * IOException or CorruptionException. close owns teardown: it closes the database, then frees both
 * option objects and the comparator and block cache that DBFactory.open handed over.
 */
package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;

public class DB implements AutoCloseable {

	/**
	 * Native database handle; set to null by close.
	 */
	private LevelDBJNA.leveldb_t db;
	private LevelDBJNA.leveldb_writeoptions_t writeOpts;
	private LevelDBJNA.leveldb_readoptions_t readOpts;
	/**
	 * Held so the comparator's Java callbacks stay reachable while the native DB may call them;
	 * destroyed in close after the database.
	 */
	private DBFactory.NativeComparatorContainer comparator;
	private LevelDBJNA.leveldb_cache_t blockCache;
	/**
	 * Copied from Options; enforced in this class by checkWriteable before each write method.
	 */
	private final boolean readOnly;
	private final File path;

	private static final Logger log = LoggerFactory.getLogger(DB.class);

	/**
	 * Cleared at the start of close, so a second close throws IllegalStateException and finalize
	 * skips the teardown.
	 */
	private boolean open = true;

	/**
	 * Called by DBFactory.open only after the native open succeeded; from here this object owns
	 * the comparator and block cache.
	 */
	DB(LevelDBJNA.leveldb_t db, DBFactory.NativeComparatorContainer comparator, LevelDBJNA.leveldb_cache_t blockCache, Options opts, File path) {
		this.db = db;
		this.writeOpts = toWriteOptions(opts);
		this.readOpts = toReadOptions(opts);
		this.comparator = comparator;
		this.blockCache = blockCache;
		this.readOnly = opts.readOnly();
		this.path = path;
	}

	public void put(byte[] key, byte[] val) throws IOException {
		checkWriteable();
		checkState();

		PointerByReference errptr = new PointerByReference();
		// Lengths are passed as size_t, so keys and values may contain zero bytes; a null key or
		// value fails at .length before any native call.
		LevelDBJNA.leveldb_put(db, writeOpts, key, new LevelDBJNA.size_t(key.length), val, new LevelDBJNA.size_t(val.length), errptr);
		Util.checkError(errptr);
	}

	/**
	 * Only the read-only flag is checked here, not whether the DB is still open.
	 */
	public WriteBatch createWriteBatch() {
		checkWriteable();
		LevelDBJNA.leveldb_writebatch_t batch = LevelDBJNA.leveldb_writebatch_create();
		return new WriteBatch(batch);
	}

	public void write(WriteBatch batch) throws IOException {
		checkWriteable();
		checkState();

		PointerByReference errptr = new PointerByReference();
		// The whole batch goes to LevelDB in one leveldb_write call, using the same sync setting
		// as put and delete.
		LevelDBJNA.leveldb_write(db, writeOpts, batch.getBatch(), errptr);
		Util.checkError(errptr);
	}

	public void delete(byte[] key) throws IOException {
		checkWriteable();
		checkState();

		PointerByReference errptr = new PointerByReference();
		LevelDBJNA.leveldb_delete(db, writeOpts, key, new LevelDBJNA.size_t(key.length), errptr);
		Util.checkError(errptr);
	}

	public byte[] get(byte[] key) throws IOException {
		checkState();

		PointerByReference errptr = new PointerByReference();
		LevelDBJNA.size_t_ptr vallen = new LevelDBJNA.size_t_ptr();
		// LevelDB fills vallen and returns a newly allocated copy of the value, or null when the
		// key is absent.
		Pointer result = LevelDBJNA.leveldb_get(db, this.readOpts, key, new LevelDBJNA.size_t(key.length), vallen, errptr);

		// Corruption is logged and reported as a missing value
		try {
			// Only CorruptionException is caught here; any other IOException still reaches the
			// caller.
			Util.checkError(errptr);
		} catch (CorruptionException e) {
			log.warn("Corruption detected in archive with path={}, message={}", path.getAbsolutePath(), e.getMessage());
			return null;
		}
		if (result == null)
			return null;

		// The bytes are copied onto the Java heap before the native buffer is freed; reading after
		// leveldb_free would touch released memory.
		byte[] val = result.getByteArray(0, vallen.getValue().intValue());
		LevelDBJNA.leveldb_free(result);
		return val;
	}

	public DBIterator iterator() {
		checkState();

		// The iterator uses the same read options as get, and the caller must close it to free the
		// native iterator.
		LevelDBJNA.leveldb_iterator_t iterator = LevelDBJNA.leveldb_create_iterator(db, readOpts);
		return new DBIterator(iterator);
	}

	@Override
	public void close() {
		checkState();

		open = false;

		// The database is closed before the comparator and cache are destroyed, because the open
		// database still uses both.
		LevelDBJNA.leveldb_close(db);

		LevelDBJNA.leveldb_writeoptions_destroy(writeOpts);
		LevelDBJNA.leveldb_readoptions_destroy(readOpts);

		if (comparator != null) {
			LevelDBJNA.leveldb_comparator_destroy(comparator.getNativeComparator());
		}

		if (blockCache != null) {
			LevelDBJNA.leveldb_cache_destroy(blockCache);
		}

		db = null;
		writeOpts = null;
		readOpts = null;
		comparator = null;
		blockCache = null;
	}

	@Override
	public void finalize() {
		if (open)
			close();
	}

	public void compact() {
		checkWriteable();

		// Null keys with zero lengths ask LevelDB to compact the whole key range.
		compactRange(null, null);
	}

	/**
	 * Checks for write access and for an open DB.
	 */
	public void compactRange(byte[] startKey, byte[] limitKey) {
		checkWriteable();
		checkState();

		// A null bound is passed with length 0, so either end of the range can be left open.
		final LevelDBJNA.size_t startLength = new LevelDBJNA.size_t(startKey != null ? startKey.length : 0L);
		final LevelDBJNA.size_t limitLength = new LevelDBJNA.size_t(limitKey != null ? limitKey.length : 0L);

		LevelDBJNA.leveldb_compact_range(db, startKey, startLength, limitKey, limitLength);
	}

	public long getApproximateSize(byte[] startKey, byte[] limitKey) {
		Preconditions.checkNotNull(startKey);
		Preconditions.checkNotNull(limitKey);

		checkState();

		// The native call takes arrays of keys and lengths; each is a one-element array here
		// because only one range is measured.
		LevelDBJNA.size_t_ptr startLengthPtr = new LevelDBJNA.size_t_ptr(startKey.length);
		LevelDBJNA.size_t_ptr limitLengthPtr = new LevelDBJNA.size_t_ptr(limitKey.length);

		// Both keys are copied into native Memory so a pointer to each can be handed over through
		// PointerByReference.
		Memory startKeyMem = new Memory(startKey.length);
		startKeyMem.write(0, startKey, 0, startKey.length);

		Memory limitKeyMem = new Memory(limitKey.length);
		limitKeyMem.write(0, limitKey, 0, limitKey.length);

		PointerByReference startKeyPtr = new PointerByReference(startKeyMem);
		PointerByReference limitKeyPtr = new PointerByReference(limitKeyMem);

		LongByReference sizes = new LongByReference();

		// The count 1 tells LevelDB to read one start/limit pair and write one estimate into
		// sizes, e.g. the bytes on disk for keys from "a" up to "m".
		LevelDBJNA.leveldb_approximate_sizes(db, 1, startKeyPtr, startLengthPtr, limitKeyPtr, limitLengthPtr, sizes);

		return sizes.getValue();
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public long size() {
		// Counts by walking every entry from the first key, so the cost grows with the number of
		// entries; try-with-resources closes the iterator even if a step throws.
		try (DBIterator it = iterator()) {
			int size = 0;
			it.seekToFirst();
			while (it.valid()) {
				size++;
				it.next();
			}
			return size;
		}
	}

	private void checkWriteable() throws IllegalStateException {
		if (readOnly)
			throw new IllegalStateException("Write operation attempted on a read-only DB");
	}

	private void checkState() throws IllegalStateException {
		if (!open)
			throw new IllegalStateException("Operation attempted on a DB that is not open");
	}

	private static LevelDBJNA.leveldb_writeoptions_t toWriteOptions(Options opts) {
		LevelDBJNA.leveldb_writeoptions_t writeOpts = LevelDBJNA.leveldb_writeoptions_create();
		// The boolean is passed as byte 1 or 0, which is how the native API takes flags.
		LevelDBJNA.leveldb_writeoptions_set_sync(writeOpts, Util.toByte(opts.sync()));

		return writeOpts;
	}

	private static LevelDBJNA.leveldb_readoptions_t toReadOptions(Options opts) {
		LevelDBJNA.leveldb_readoptions_t readOpts = LevelDBJNA.leveldb_readoptions_create();
		LevelDBJNA.leveldb_readoptions_set_verify_checksums(readOpts, Util.toByte(opts.verifyChecksums()));

		return readOpts;
	}
}
