package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;

class Util {

	/**
	 * Check a reference to a native error, and throw an IOException containing the error string if necessary.
	 *
	 * <p>If there is an error, the native memory will be freed, and the pointer will be set to NULL to avoid freeing twice.</p>
	 *
	 * @param errorPointer A pointer to a native error string pointer
	 * @throws IOException If errorPointer does not point to a NULL pointer
	 */
	static void checkError(PointerByReference errorPointer) throws IOException, CorruptionException {
		Pointer pointer = errorPointer.getValue();

		// A null error pointer means the call succeeded.
		if (pointer == Pointer.NULL)
			return;

		try {
			String errorMsg = errorPointer.getValue().getString(0);
			// The "Corruption:" prefix on the native message is the only thing that sets
			// CorruptionException apart from other errors.
			if (errorMsg.startsWith("Corruption:"))
				throw new CorruptionException(errorMsg);
			else
				throw new IOException(errorMsg);
		} finally {
			LevelDBJNA.leveldb_free(pointer);
			// Reset to null so that a second check of the same reference neither frees the memory
			// again nor throws again.
			errorPointer.setValue(Pointer.NULL);
		}
	}

	/**
	 * C uses unsigned char flags: 1 for true, 0 for false.
	 */
	static byte toByte(boolean bool) {
		return bool ? (byte) 1 : (byte) 0;
	}

	static boolean fromByte(byte bool) {
		return bool != (byte) 0;
	}
}
