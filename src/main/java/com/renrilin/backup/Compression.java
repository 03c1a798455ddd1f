package com.renrilin.backup;

public enum Compression {
	/**
	 * Compress every file.
	 */
	ON, // all files compressed
	OFF, // no files compressed
	AUTOMATIC // only compress certain file extensions
}
