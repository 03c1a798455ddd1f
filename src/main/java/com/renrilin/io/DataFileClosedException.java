package com.renrilin.io;

/**
 * Thrown when an operation is performed on a DataFile that is closed (or now invalid for various reasons when it did have an open
 * communication channel to the file). This could be possible in situations where the file is closed by one thread while another is using it.
 */
public class DataFileClosedException extends DataFileIOException {

	/**
	 * Subclass of DataFileIOException, so callers catching that also catch closed-file failures.
	 */
	private static final long serialVersionUID = -1143134697034698666L;

	public DataFileClosedException(String s) {
		super(s);
	}

}
