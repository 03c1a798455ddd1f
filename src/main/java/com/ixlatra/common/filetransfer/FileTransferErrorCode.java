package com.ixlatra.common.filetransfer;

/**
 * Reasons a transfer can fail; the prefix in each description tells which side reports it.
 */
public enum FileTransferErrorCode {

	/** destination directory does not exist */
	DST_DIR_NOT_FOUND,

	/** source must be a file when the destination is not a directory */
	SRC_MUST_BE_A_FILE,

	/** dst: file I/O error */
	DST_IO_ERROR,

	/** dst: OutOfDiskSpace */
	DST_DISK_FULL,

	/** src/dst: failed sending message */
	MESSAGE_ERROR,

	/** src: module not found */
	MODULE_NOT_FOUND,

	/** dst: source or local required file not found */
	FILE_NOT_FOUND,

	/** dst: expecting a file, but not a file */
	NOT_A_FILE,

	/** dst: local creation error or exception caught */
	IO_EXCEPTION;
	
}
