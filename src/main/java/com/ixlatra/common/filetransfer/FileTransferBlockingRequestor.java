/*
 * Receives one file from a remote peer and writes it to a local output file. The constructor
 * prepares the target: it deletes any existing file and opens a fresh handle. Each data message is
 * checked against the disk limit, decompressed, verified against its weak checksum, written, and
 * then signals the lock so await restarts its timeout. The final response wakes the waiting caller
 * for good. Any failure or a stop marks the transfer stopped and tells the peer. cleanup then
 * closes the file, deleting it if stopped or otherwise giving it the source's modification time.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileTransferDataMessage;
import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.ixlatra.common.filetransfer.message.FileTransferResponseMessage;
import com.ixlatra.common.filetransfer.message.FileTransferStopMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeUnit;

public class FileTransferBlockingRequestor extends BlockingRequester<FileTransferRequestMessage, ResponseMessage> {
    private static final Logger log = LoggerFactory.getLogger( FileTransferBlockingRequestor.class );

    /**
     * Runs from construction and is stopped when the final response arrives; its elapsed time
     * feeds the overall duration.
     */
    private final Stopwatch st = new Stopwatch();

    /**
     * Set after each block is written and cleared for the final response or an error. This is how
     * await tells a data-block signal from a finishing one.
     */
    private boolean receivingData;
    private final File outputFile;
    private final boolean devNullMode;
    private final FileHandle handle;
    private final FileTransferResult result;
    /**
     * Once set, further messages are ignored and cleanup deletes the output file.
     */
    private boolean stopped;

    private final Duration duration = new Duration();
    private final Duration waitDuration = new Duration();
    private final Duration writeDuration = new Duration();
    /**
     * Start of the wait for the next block, reset after each block, so waitDuration measures the
     * gaps between messages.
     */
    private long waitStartTime = System.currentTimeMillis();
    /**
     * Starting at 0 makes the first data block run the disk check.
     */
    private long lastDiskCheckTime = 0;
    private final DiskUsageLimit diskUsageLimit;
    private long totalExpectedBytes = 0;
    private FileTransferStopMessage.TransferStopReason transferStopReason = FileTransferStopMessage.TransferStopReason.UNKNOWN;

    public FileTransferBlockingRequestor( RemotePeer recipient, FileTransferRequestMessage request, File outputFile, FileTransferResult result,
        DiskUsageLimit usageLimit, long totalExpectedBytes ) throws FileTransferException {
        super( recipient, request );

        this.outputFile = outputFile;
        this.devNullMode = SystemProperties.isDevEnv() && ( outputFile instanceof FileTransferService.DevNullFile );
        if ( devNullMode ) {
            log.info( "Dev null mode. " + outputFile );
        }
        this.result = result;
        this.diskUsageLimit = usageLimit;
        this.totalExpectedBytes = totalExpectedBytes;

        try {
            // Makes sure parent directories exist, then deletes any existing file so writing
            // starts fresh. A failed delete is only logged.
            FileUtility.ensurePath( outputFile );
            if ( this.outputFile.exists() ) {
                log.info( msg( "Output file exists, deleting." ) );
                if ( !outputFile.delete() ) {
                    log.info( msg( "Failed to delete output file." ) );
                }
            }
            handle = new FileHandle( outputFile );
            handle.open( false, true );
        } catch ( Exception e ) {
            log.warn( msg( "Exception opening output file. " + e ), e );
            // Any setup failure surfaces as DST_IO_ERROR, tagged with the source file's path.
            throw new FileTransferException( requestMessage.getSourceFile().getPath(), FileTransferErrorCode.DST_IO_ERROR );
        }
    }

    public FileTransferStopMessage.TransferStopReason getTransferStopReason() {
        return transferStopReason;
    }

    @Override
    protected boolean await() throws InterruptedException {
        boolean signaled = false;
        boolean repeat = true;
        while ( repeat ) {
            repeat = false;
            signaled = lock.await( waitTime, TimeUnit.MILLISECONDS );
            if ( signaled && receivingData ) {
                receivingData = false;
                repeat = true;
            }
        }

        return signaled;
    }

    @Override
    public void stop() {
        super.stop();

        transferStopReason = FileTransferStopMessage.TransferStopReason.STOPPED;
        stopped = true;

        sendStopMessage();
    }

    @Override
    public void receiveMessage( ResponseMessage responseMessage ) {
        // Each message that arrives after a stop triggers another stop message, so the sender
        // keeps being told.
        if ( stopped ) {
            log.info( msg( "Stopped, ignore message." ) );

            sendStopMessage();

            return;
        }
        try {
            lock.lock();

            if ( responseMessage instanceof FileTransferResponseMessage ) {
                // Cleared before the base class signals, so await treats this wake-up as the end.
                receivingData = false;
                super.receiveMessage( responseMessage );

                st.stop();
                // Charges the elapsed time with the output file's length on disk.
                duration.addTimeAndBytes( st.getElapsed(), outputFile.length() );
                if ( log.isDebugEnabled() ) {
                    log.debug( msg( "Completed file receive." ) );
                }
            } else {
                final FileTransferDataMessage dataMsg = (FileTransferDataMessage) responseMessage;

                final int weakChecksum = dataMsg.getWeakChecksum();
                final boolean compressed = dataMsg.isCompressed();
                final ByteBuffer dataBuffer = dataMsg.getDataBuffer();

                // Size on the wire, which is the compressed size when compression is on.
                final int numMsgBytes = dataBuffer.remaining();
                final long now = System.currentTimeMillis();
                waitDuration.addTimeAndBytes( now - waitStartTime, numMsgBytes );

                // Checks the disk limit at most once every 60 seconds. The remaining bytes are
                // estimated from wire bytes received so far; for example, 1,000,000 expected and
                // 400,000 received asks whether 600,000 more would exceed the limit.
                if ( ( diskUsageLimit != null ) && ( ( now - lastDiskCheckTime ) >= 60000 ) ) {
                    lastDiskCheckTime = now;
                    long bytesRemaining = totalExpectedBytes - waitDuration.getBytes();
                    if ( diskUsageLimit.isExceedingLimit( bytesRemaining ) ) {
                        transferStopReason = FileTransferStopMessage.TransferStopReason.DISK_FULL;
                        throw new Exception( "Reached Disk Usage Limit!" );
                    }
                }

                result.numIOBytes( numMsgBytes );

                // If compressed, decompress the data from dataBuffer into writeBuffer
                final ByteBuffer writeBuffer;
                if ( compressed ) {
                    writeBuffer = CompressUtility.decompressZlib( dataBuffer );
                } else {
                    writeBuffer = dataBuffer;
                }

                // The sender checksums the uncompressed block, so the check is made after
                // decompression.
                final int calculated = RollingChecksum.calculate( writeBuffer );
                if ( weakChecksum != calculated ) {
                    transferStopReason = FileTransferStopMessage.TransferStopReason.FAILED_CHECKSUM;
                    throw new Exception( "Weak checksum FAILED!" );
                }

                final int numSrcBytes = writeBuffer.remaining(); // this is the chunk size of the ByteBuffer prior to writing the data below
                result.numSrcBytes( numSrcBytes );

                final FileChannel channel = handle.getFileChannel();
                if ( channel == null ) {
                    transferStopReason = FileTransferStopMessage.TransferStopReason.CHANNEL_CLOSED;
                    throw new Exception( "Channel CLOSED!" );
                }

                if ( !devNullMode ) {
                    final long start = System.currentTimeMillis();

                    int bytesWritten, totalBytesWritten = 0;
                    // Repeats writes until the buffer is drained or a write makes no progress. A
                    // shortfall against numSrcBytes then stops the transfer.
                    do {
                        bytesWritten = channel.write( writeBuffer );
                        totalBytesWritten += bytesWritten;
                    } while ( writeBuffer.hasRemaining() && bytesWritten > 0 );
                    writeDuration.addTimeAndBytes( System.currentTimeMillis() - start, numSrcBytes );

                    if ( totalBytesWritten != numSrcBytes ) {
                        transferStopReason = FileTransferStopMessage.TransferStopReason.ERROR_WRITING_BYTES;
                        throw new DebugRuntimeException( this.msg( "Bytes written DOES NOT MATCH num in buffer - numSrcBytes=" + numSrcBytes
                                + ", totalBytesWritten=" + totalBytesWritten ) );
                    }
                }

                // Wakes await so it restarts its timeout for the next block.
                receivingData = true;
                lock.signalAll();

                waitStartTime = System.currentTimeMillis();
            }
        } catch ( final Exception e ) {
            // For example: Possible disk full
            log.warn( this.msg( "Exception receiving data, stopping file transfer & deleting output file! " + e ), e );
            // Marks the transfer stopped and wakes await with receivingData false, so the wait
            // ends; the peer is told, and cleanup deletes the partial file.
            stopped = true;
            receivingData = false;
            lock.signalAll();

            sendStopMessage();
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void cleanup() {
        super.cleanup();

        // Closed first, so the delete of a stopped file also works on platforms that refuse to
        // delete a file still held open.
        FileHandle.close( handle );

        if ( stopped ) {
            log.info( msg( "Stopped so deleting output file." ) );
            outputFile.delete();
        } else {
            if ( outputFile.exists() ) {
                final FileItem srcFile = requestMessage.getSourceFile();
                // Gives the completed file the source's modification time; a failure is only
                // logged.
                final boolean setLastModified = outputFile.setLastModified( srcFile.getLastModified() );
                if ( !setLastModified ) {
                    log.info( msg( "Failed to set last mod date. srcFile=" + srcFile ) );
                }
            }
        }
    }

    /**
     * Sends the current stop reason to the peer; sending failures are logged and otherwise
     * ignored.
     */
    private void sendStopMessage() {
        try {
            recipient.sendMessage( new FileTransferStopMessage( requestMessage.getProtocolVersion(), requestMessage.getTransferId(),
                    transferStopReason ) );
        } catch ( PeerException e ) {
            log.warn( msg( "Messaging problem sending file transfer stop message: " + e.getMessage() ) );
            // Nothing else we can do
        } catch ( Exception e ) {
            log.warn( msg( "Unexpected problem sending file transfer stop message" ), e );
        }
    }

    private String msg( String s ) {
        // Every log line carries the transfer id, the peer's guid, the stopped flag and the
        // running timings.
        return "FT::C-" + requestMessage.getTransferId() + ", guid=" + recipient.getGuid() + "; " + ( ( stopped ) ? "STOPPED" : "" ) + "; " + s
                + "; " + outputFile + ", " + st + ", duration=" + duration + ", waitDuration=" + waitDuration + ", writeDuration=" + writeDuration;
    }

}
