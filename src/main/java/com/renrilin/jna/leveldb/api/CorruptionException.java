/*
 * Checked exception for a LevelDB error whose message starts with "Corruption:".
 */
package com.renrilin.jna.leveldb.api;

import java.io.IOException;

public class CorruptionException extends IOException {

	private static final long serialVersionUID = -3841343936616291077L;

	public CorruptionException(String str) {
		super(str);
	}
}
