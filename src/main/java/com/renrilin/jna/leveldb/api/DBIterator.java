/*
 * Wraps a native LevelDB iterator created by DB.iterator. Seek methods need only a live handle,
 * while key, value, next and prev also require the iterator to point at an entry and throw
 * IllegalStateException otherwise. key and value copy the native bytes into new arrays and then
 * check the iterator's error status. close destroys the native iterator and sets the handle to
 * null, so any later call throws.
 */
package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;

public class DBIterator implements AutoCloseable {

	private LevelDBJNA.leveldb_iterator_t it;

	public DBIterator(LevelDBJNA.leveldb_iterator_t iterator) {
		it = iterator;
	}

	public boolean valid() {
		checkState();

		return Util.fromByte(LevelDBJNA.leveldb_iter_valid(it));
	}

	public Map.Entry<byte[], byte[]> get() throws IOException {
		// Both reads check validity and errors on their own; an IOException from either reaches
		// the caller.
		byte[] key = key();
		byte[] val = value();

		if (key == null || val == null)
			return null;

		return new AbstractMap.SimpleImmutableEntry<>(key, val);
	}

	public byte[] key() throws IOException {
		checkValid();

		LevelDBJNA.size_t_ptr lenptr = new LevelDBJNA.size_t_ptr();
		Pointer result = LevelDBJNA.leveldb_iter_key(it, lenptr);

		checkError();
		// The copy is needed because the native key buffer belongs to the iterator and is only
		// valid until it moves.
		return result.getByteArray(0, lenptr.getValue().intValue());
	}

	public byte[] value() throws IOException {
		checkValid();

		LevelDBJNA.size_t_ptr lenptr = new LevelDBJNA.size_t_ptr();
		Pointer result = LevelDBJNA.leveldb_iter_value(it, lenptr);

		checkError();
		return result.getByteArray(0, lenptr.getValue().intValue());
	}

	public void next() {
		checkValid();

		LevelDBJNA.leveldb_iter_next(it);
	}

	public void prev() {
		checkValid();

		LevelDBJNA.leveldb_iter_prev(it);
	}

	public void seek(byte[] key) {
		checkState();

		// Positions at the first entry whose key is at or after the given key in comparator order.
		LevelDBJNA.leveldb_iter_seek(it, key, new LevelDBJNA.size_t(key.length));
	}

	public void seekToFirst() {
		checkState();

		LevelDBJNA.leveldb_iter_seek_to_first(it);
	}

	public void seekToLast() {
		checkState();

		LevelDBJNA.leveldb_iter_seek_to_last(it);
	}

	@Override
	public void close() {
		checkState();

		LevelDBJNA.leveldb_iter_destroy(it);
		it = null;
	}

	@Override
	public void finalize() {
		if (it != null)
			close();
	}

	private void checkState() throws IllegalStateException {
		if (it == null)
			throw new IllegalStateException();
	}

	private void checkValid() throws IllegalStateException {
		checkState();

		if (!valid())
			throw new IllegalStateException();
	}

	private void checkError() throws IOException {
		PointerByReference errptr = new PointerByReference();
		LevelDBJNA.leveldb_iter_get_error(it, errptr);
		Util.checkError(errptr);
	}
}
