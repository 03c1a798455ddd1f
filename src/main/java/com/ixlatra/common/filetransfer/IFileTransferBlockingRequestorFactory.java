package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.renrilin.messaging.peer.RemotePeer;

import java.io.File;

/**
 * Wrapper for the constructors of {@link FileTransferBlockingRequestor} so they can be replaced.
 * 
 */
interface IFileTransferBlockingRequestorFactory {

	/**
	 * Create a new FileTransferBlockingRequestor.
	 * @param recipient
	 * @param request
	 * @param outputFile
	 * @param result
	 * @return new FileTransferBlockingRequestor
	 * @throws FileTransferException
	 */
	public abstract FileTransferBlockingRequestor create(RemotePeer recipient, FileTransferRequestMessage request, File outputFile, FileTransferResult result)
	        throws FileTransferException;

	/**
	 * Create a new FileTransferBlockingRequestor.
	 * @param recipient
	 * @param request
	 * @param outputFile
	 * @param result
	 * @param usageLimit
	 * @param expectedBytes
	 * @return new FileTransferBlockingRequestor
	 * @throws FileTransferException
	 */
	public abstract FileTransferBlockingRequestor create(RemotePeer recipient, FileTransferRequestMessage request, File outputFile, FileTransferResult result,
	        DiskUsageLimit usageLimit, long expectedBytes) throws FileTransferException;

}
