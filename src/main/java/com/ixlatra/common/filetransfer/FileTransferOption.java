/*
 * Options a caller can pass when creating a transfer.
 */
package com.ixlatra.common.filetransfer;

public enum FileTransferOption {

	Compress,

	Delete;

}
