/*
 * Message-less IOException subtype declared by IDataFile.open() and DataFile.open().
 */
package com.renrilin.io;

import java.io.IOException;

public class FileLockException extends IOException {
	static final long serialVersionUID = -4232137281685658334L;
}
