/*
 * Holds the three JNA callbacks LevelDB's native comparator needs: destructor, compare and name.
 * They are either supplied ready-made or built around a DBComparator. In that case compare copies
 * both native key buffers into byte arrays and delegates, name returns the comparator's name, and
 * destructor does nothing. DBFactory.toNativeComparator passes the callbacks to
 * leveldb_comparator_create.
 */
package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.sun.jna.Pointer;

public class NativeDBComparator {

	private final LevelDBJNA.leveldb_comparator_destructor_fn destructor;
	private final LevelDBJNA.leveldb_comparator_compare_fn compare;
	private final LevelDBJNA.leveldb_comparator_name_fn name;

	public NativeDBComparator(LevelDBJNA.leveldb_comparator_destructor_fn destructor, LevelDBJNA.leveldb_comparator_compare_fn compare,
			LevelDBJNA.leveldb_comparator_name_fn name) {
		this.destructor = destructor;
		this.compare = compare;
		this.name = name;
	}

	public NativeDBComparator(final DBComparator comparator) {
		// No-op, because the Java comparator needs no native cleanup.
		destructor = new LevelDBJNA.leveldb_comparator_destructor_fn() {
			@Override
			public void callback(Pointer state) {}
		};
		compare = new LevelDBJNA.leveldb_comparator_compare_fn() {
			@Override
			public int callback(Pointer state, Pointer a, LevelDBJNA.size_t alen, Pointer b, LevelDBJNA.size_t blen) {
				// Keys arrive as pointer plus length and need not end in a zero byte, so each is
				// copied by its explicit length.
				byte[] aBytes = a.getByteArray(0, alen.intValue());
				byte[] bBytes = b.getByteArray(0, blen.intValue());

				return comparator.compare(aBytes, bBytes);
			}
		};
		name = new LevelDBJNA.leveldb_comparator_name_fn() {
			@Override
			public String callback(Pointer state) {
				return comparator.name();
			}
		};
	}

	public LevelDBJNA.leveldb_comparator_destructor_fn getDestructor() {
		return destructor;
	}

	public LevelDBJNA.leveldb_comparator_compare_fn getCompare() {
		return compare;
	}

	public LevelDBJNA.leveldb_comparator_name_fn getName() {
		return name;
	}
}
