/*
 * Supplies the default requestor factory: both create overloads end in a direct call to the
 * FileTransferBlockingRequestor constructor, and the shorter form delegates to the longer one.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.renrilin.messaging.peer.RemotePeer;

import java.io.File;

/**
 * Default implementation that calls the constructor of
 * {@link FileTransferBlockingRequestor}.
 * 
 */
class FileTransferBlockingRequestorFactory implements IFileTransferBlockingRequestorFactory {

	/* (non-Javadoc)
	 * @see com.ixlatra.common.filetransfer.IFileTransferBlockingRequestorFactory#create(com.renrilin.messaging.peer.RemotePeer, com.ixlatra.common.filetransfer.message.FileTransferRequestMessage, java.io.File, com.ixlatra.common.filetransfer.FileTransferResult)
	 */
	@Override
	public FileTransferBlockingRequestor create(RemotePeer recipient, FileTransferRequestMessage request, File outputFile, FileTransferResult result) throws FileTransferException {
		// Delegates with a null DiskUsageLimit and an expected byte count of 0. These are the
		// values this overload fills in for callers that have neither.
		return create(recipient, request, outputFile, result, null, 0L);
	}

	/* (non-Javadoc)
	 * @see com.ixlatra.common.filetransfer.IFileTransferBlockingRequestorFactory#create(com.renrilin.messaging.peer.RemotePeer, com.ixlatra.common.filetransfer.message.FileTransferRequestMessage, java.io.File, com.ixlatra.common.filetransfer.FileTransferResult, com.ixlatra.common.filetransfer.DiskUsageLimit, long)
	 */
	@Override
	public FileTransferBlockingRequestor create(RemotePeer recipient, FileTransferRequestMessage request, File outputFile, FileTransferResult result, DiskUsageLimit usageLimit, long expectedBytes) throws FileTransferException {
		// Arguments pass through unchanged and in the same order, so any FileTransferException
		// comes from the constructor.
		return new FileTransferBlockingRequestor(recipient, request, outputFile, result, usageLimit, expectedBytes);
	}

}
