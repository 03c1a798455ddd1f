/*
 * Serves directory listings and file contents from named module directories to remote peers over a
 * messaging session. Listing and transfer requests are each wrapped in a work unit queued on the
 * service; the work resolves the requested path under the module directory and replies with a
 * listing, a run of data blocks followed by a final response, or error codes. Stop messages from
 * the peer record transfer ids in a shared bounded map. Queued work checks that map before
 * starting, before each block and before replying, so a stopped transfer sends nothing more.
 * sessionStartUp must register the receiver before any of these messages arrive.
 */
package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileListingRequestMessage;
import com.ixlatra.common.filetransfer.message.FileListingResponseMessage;
import com.ixlatra.common.filetransfer.message.FileTransferDataMessage;
import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.ixlatra.common.filetransfer.message.FileTransferResponseMessage;
import com.ixlatra.common.filetransfer.message.FileTransferStopMessage;
import com.ixlatra.common.filetransfer.message.IFileTransferMessage;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.utils.Counter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;

/**
 * All messages for the FileTransferService belong to this Agent.
 */
public class FileTransferAgent implements IPeerAgent {
    private static final Logger log = LoggerFactory.getLogger( FileTransferAgent.class );

    /**
     * System property key read once in the constructor; it sets how many stopped transfer ids are
     * remembered.
     */
    interface Property {
        String FILE_TRANSFER_STOPPED_CACHE_MAX_SIZE = "b42.filetransfer.stoppedcache.max.size";

    }

    private final FileTransferService service;
    private final MessageReceiverProxy proxy = new MessageReceiverProxy( this );
    /**
     * Shared across all transfers: sendBlock adds each block's byte count with a timestamp, and
     * msg appends its string form to every log line.
     */
    private final Counter counter = new Counter( 1000, 10 );
    /**
     * Optional callback, invoked by sendFile only after a file has been sent in full.
     */
    private IHandler handler;
    /**
     * Ids of transfers the peer asked to stop; only the presence of a key matters, since the value
     * stored is always true.
     */
    private final Map<Long, Boolean> stoppedTransfers;

    public interface IHandler {
        void fileSent( File file );
    }

    FileTransferAgent( FileTransferService service ) {
        this.service = service;

        // Defaults to 64 remembered stopped transfers when the property is not set.
        final int maxSize = SystemProperties.getOptionalInt( Property.FILE_TRANSFER_STOPPED_CACHE_MAX_SIZE, 64 );
        // The third constructor argument puts the map in access order, so each get() in isStopped
        // refreshes an entry. The synchronized wrapper gives puts from stop messages and reads
        // from queued work one shared lock.
        stoppedTransfers = Collections.synchronizedMap( new LinkedHashMap<Long, Boolean>( maxSize, .75F, true ) {
            private static final long serialVersionUID = 4617471592750756284L;

            @Override
            protected boolean removeEldestEntry( Map.Entry<Long, Boolean> eldest ) {
                // Evicts the least recently accessed id once the map grows past maxSize. For
                // example, with the default 64, recording a 65th id drops the oldest, and that
                // transfer would no longer be seen as stopped.
                return size() > maxSize;
            }
        } );
    }

    @Override
    public void sessionStartUp( Session session ) throws AgentStartUpException {
        try {
            // Routes every IFileTransferMessage type for this session through the proxy built
            // around this agent.
            session.setMessageReceiver( proxy, IFileTransferMessage.class );
        } catch ( Throwable t ) {
            // Any failure, not only checked exceptions, is wrapped so the session start-up fails
            // with the cause attached.
            throw new AgentStartUpException( "FileTransferAgent.startUp exception! " + session + ", " + t, t );
        }
    }

    @Override
    public void sessionTearDown( Session session ) throws AgentTearDownException {}

    public void setHandler( IHandler handler ) {
        this.handler = handler;
    }

    /**
     * Only records the id; work already queued or mid-send notices it at its next isStopped check.
     * Entries are never removed except by eviction.
     */
    public void receiveMessage( FileTransferStopMessage message ) {
        log.warn( msg( message.getTransferId(), message.getRemotePeer(), "File Transfer Stopped, reason=" + message.getTransferStopReason() ) );
        stoppedTransfers.put( message.getTransferId(), true );
    }

    /**
     * Request fields are read into locals before queuing, because the work runs later on the
     * service's work queue.
     */
    public void receiveMessage( FileListingRequestMessage message ) {
        final RemotePeer peer = message.getRemotePeer();
        final Session session = message.getSession();
        final long transferId = message.getTransferId();

        final String moduleName = message.getModuleName();
        final String sourcePath = message.getSourcePath();

        service.enqueueTransferWork( new AFileTransferWork( "FileListingRequest", session, transferId ) {
            @Override
            public void performWork() {
                // First check happens before any disk access, so work queued before a stop arrived
                // is dropped cheaply.
                if ( isStopped( transferId ) ) {
                    log.debug( msg( transferId, peer, "Ignoring work for stopped transfer" ) );
                    return;
                }

                try {
                    final FileListingResponseMessage response = new FileListingResponseMessage( service.getProtocolVersion(), transferId );

                    final FileTransferService.Module module = service.getModule( moduleName );

                    if ( module != null ) {
                        final File moduleDir = module.getDirectory();
                        // Throws if sourcePath is rejected by getLocalFile; the Throwable handler
                        // below then closes the session instead of replying.
                        final File localFile = getLocalFile( moduleDir, sourcePath );

                        final boolean exists = localFile.exists();
                        if ( exists ) {
                            final FileItem requested = getFileItem( moduleDir, localFile );
                            final FileListing fileListing = new FileListing( moduleName, requested );
                            if ( requested.isDirectory() ) {
                                // Lists one level only. listFiles returns null on an I/O error or
                                // a non-directory, and the listing then has no children. Children
                                // the module excludes are left out.
                                File[] children = localFile.listFiles();
                                if ( children != null && children.length > 0 ) {
                                    for ( File child : children ) {
                                        if ( !module.isExcluded( child ) ) {
                                            fileListing.addChild( getFileItem( moduleDir, child ) );
                                        }
                                    }
                                }
                            }
                            response.setFileListing( fileListing );
                        } else {
                            log.warn( msg( transferId, peer, "Src File NOT found for localFile=" + localFile + ", moduleName=" + moduleName
                                + ", sourcePath=" + sourcePath ) );
                            response.addError( FileTransferErrorCode.FILE_NOT_FOUND );
                        }
                    } else {
                        log.warn( msg( transferId, peer, "Module NOT found for moduleName=" + moduleName ) );
                        response.addError( FileTransferErrorCode.MODULE_NOT_FOUND );
                    }

                    // Checked again because reading the directory may take time; a transfer
                    // stopped meanwhile gets no reply at all.
                    if ( !isStopped( transferId ) ) {
                        message.reply( response );
                    }
                } catch ( Throwable t ) {
                    // Both branches close the session below; a MessageException is logged without
                    // a stack trace, while anything else is logged with one.
                    if ( t instanceof MessageException ) {
                        log.warn( msg( transferId, peer, "MessageException in file listing. sourcePath= " + sourcePath + ", e=" + t ) );
                    } else {
                        final DebugException d = new DebugException( msg( transferId, peer, "Exception in file listing...closing. sourcePath= "
                                + sourcePath + ", e=" + t ), t );
                        log.warn( d.getMessage(), d );
                    }
                    message.getSession().close();
                }
            }
        } );
    }

    /**
     * Builds the relative path by cutting the module directory's absolute path off the front of
     * the file's. For example, a directory /data/mod and a file /data/mod/a/b.txt give "/a/b.txt",
     * with the leading separator kept. This relies on the file lying under the module directory.
     */
    private FileItem getFileItem( File moduleDirectory, File srcFile ) {
        final String dirPath = moduleDirectory.getAbsolutePath();
        final String srcPath = srcFile.getAbsolutePath();
        final String relPath = srcPath.substring( dirPath.length() );
        return new FileItem( relPath, srcFile.isDirectory(), srcFile.lastModified(), FileUtility.calcDiskUsage( srcFile ) );
    }

    /**
     * Same queuing and stop checks as the listing request, but the reply is a stream of data
     * blocks and then a final response.
     */
    public void receiveMessage( FileTransferRequestMessage message ) {
        final RemotePeer peer = message.getRemotePeer();
        final Session session = message.getSession();
        final long transferId = message.getTransferId();

        final String moduleName = message.getModuleName();
        final FileItem sourceFile = message.getSourceFile();

        service.enqueueTransferWork( new AFileTransferWork( "FileTransferRequest", session, transferId ) {
            @Override
            public void performWork() {
                if ( isStopped( transferId ) ) {
                    log.debug( msg( transferId, peer, "Ignoring work for stopped transfer" ) );
                    return;
                }

                try {
                    // Stays false unless sendFile returns true, so every error path, and a send
                    // cut short by a stop, reports the transfer as not completed.
                    boolean completed = false;

                    final FileTransferResponseMessage response = new FileTransferResponseMessage( service.getProtocolVersion(), transferId );

                    final FileTransferService.Module module = service.getModule( moduleName );

                    if ( module != null ) {
                        final File moduleDir = module.getDirectory();
                        final File localFile = getLocalFile( moduleDir, sourceFile.getPath() );

                        final boolean exists = localFile.exists();
                        if ( exists ) {
                            // Anything that exists but is not a regular file, such as a directory,
                            // is answered with NOT_A_FILE.
                            if ( localFile.isFile() ) {
                                try {
                                    completed = sendFile( message, peer, module, sourceFile, localFile );
                                } catch ( IOException e ) {
                                    log.warn( msg( transferId, peer, "IOException transferring file - srcFile=" + localFile + ", " + e ) );
                                    response.addError( FileTransferErrorCode.IO_EXCEPTION );
                                }
                            } else {
                                log.warn( msg( transferId, peer, "Src File NOT a normal file - srcFile=" + localFile ) );
                                response.addError( FileTransferErrorCode.NOT_A_FILE );
                            }
                        } else {
                            log.warn( msg( transferId, peer, "Src File NOT found for srcFile=" + localFile ) );
                            response.addError( FileTransferErrorCode.FILE_NOT_FOUND );
                        }
                    } else {
                        log.warn( msg( transferId, peer, "Module NOT found for moduleName=" + moduleName ) );
                        response.addError( FileTransferErrorCode.MODULE_NOT_FOUND );
                    }
                    // The response goes out only after sendFile has replied with every data block,
                    // so the requester sees all blocks before this final message.
                    response.setCompleted( completed );
                    if ( !isStopped( transferId ) ) {
                        message.reply( response );
                    }
                } catch ( Throwable t ) {
                    if ( t instanceof MessageException ) {
                        log.warn( msg( transferId, peer, "MessageException in file transfer. sourceFile= " + sourceFile + ", e=" + t ) );
                    } else {
                        final DebugException d = new DebugException( msg( transferId, peer, "Exception in file transfer...closing. sourceFile= "
                                + sourceFile + ", e=" + t ), t );
                        log.warn( d.getMessage(), d );
                    }
                    message.getSession().close();
                }
            }
        } );
    }

    /**
     * Reads the file one block at a time and hands each block to sendBlock. It returns true when
     * the loop finishes and false when a stop is seen mid-file. Read failures propagate as
     * IOException.
     */
    private boolean sendFile( FileTransferRequestMessage message, final RemotePeer peer, FileTransferService.Module module, FileItem sourceFile,
        File localFile ) throws IOException, MessageException {
        final long transferId = message.getTransferId();
        final boolean compressed = message.isCompressed();

        FileHandle handle = null;
        try {
            final ThrottlerManager.ThrottlerInstance throttler = module.getThrottler();
            // A module without its own level logs start and completion at DEBUG.
            final Level level = module.getLevel() != null ? module.getLevel() : Level.DEBUG;

            final Stopwatch st = new Stopwatch();

            final boolean siteLocal = peer.getSession().isSiteLocal();
            // The block size depends on whether the peer's session is site-local.
            final int blockSize = module.getBlockSize( (siteLocal) );
            if ( log.isEnabled( level ) ) {
                log.log( level, msg( transferId, peer, "Starting file transfer. " + ( ( compressed ) ? "compressed, " : "" ) + sourceFile + ", "
                    + localFile + ", throttler=" + throttler + ", siteLocal=" + siteLocal + ", blockSize=" + blockSize ) );
            }

            final Duration duration = new Duration();
            final Duration readDuration = new Duration();
            final Duration sendDuration = new Duration();

            final long overallStart = System.currentTimeMillis();

            // One buffer is allocated per file and reused for every block.
            final ByteBuffer buf = ByteBuffer.allocate( blockSize );

            // Dev-null mode needs both a dev environment and a DevNullFile. It sends the file's
            // reported length without reading any disk data.
            final boolean devNullMode = SystemProperties.isDevEnv() && localFile instanceof FileTransferService.DevNullFile;
            final long len;
            if ( !devNullMode ) {
                handle = new FileHandle( localFile );
                handle.open( false );

                final FileChannel channel = handle.getFileChannel();
                // The size is captured once when the file is opened, and the loop runs while the
                // channel position is below it.
                len = channel.size();

                int readZero = 0;
                while ( channel.position() < len ) {
                    if ( isStopped( transferId ) ) {
                        log.info( msg( transferId, peer, "Stopping file send for stopped transfer" ) );
                        // Returns without calling the handler; the finally block still closes the
                        // handle.
                        return false;
                    }

                    // Resets position and limit so the read can fill the buffer from the start up
                    // to full capacity.
                    buf.clear();

                    long start = System.currentTimeMillis();
                    int numRead = channel.read( buf );
                    readDuration.addTimeAndBytes( System.currentTimeMillis() - start, numRead );

                    // End of stream before the captured length, for example a file truncated
                    // during the send, ends the loop normally, and the file is still reported as
                    // completed.
                    if ( numRead == -1 ) {
                        log.info( msg( transferId, peer, "Read -1 from channel, ending transfer. " + st + ", " + sourceFile + ", " + localFile ) );

                        break;
                    } else if ( numRead == 0 ) {
                        // The counter is never reset, so ten zero-byte reads anywhere in the file
                        // abort the send, with a 100 ms pause after each one.
                        readZero++;
                        if ( readZero >= 10 ) {
                            throw new DebugRuntimeException( "Read zero more than 10 times, aborting send" );
                        }

                        log.warn( msg( transferId, peer, "Read zero bytes, delay 100. #readZero=" + readZero ) );
                        ThreadUtils.delay( 100 );
                    } else {
                        // Flip sets limit to numRead and position to 0, so only the bytes just
                        // read are checksummed and sent.
                        buf.flip();

                        sendBlock( message, throttler, sendDuration, numRead, buf );
                    }
                }
            } else {
                len = localFile.length();
                log.info( "Sending DevNull file " + localFile + ", len=" + len );

                // Sends whole blocks until the length is covered. For example, a length of 10000
                // with a blockSize of 4096 sends 3 blocks, 12288 bytes in all.
                for ( long total = 0; total < len; total += blockSize ) {
                    sendBlock( message, throttler, sendDuration, blockSize, buf );
                    // Restores position 0 after sendBlock, so the next block covers the full
                    // buffer again.
                    buf.rewind();
                }
            }

            // Overall duration is charged with the captured length, even if the read loop ended
            // early at end of stream.
            duration.addTimeAndBytes( System.currentTimeMillis() - overallStart, len );
            if ( log.isEnabled( level ) ) {
                log.log( level, msg( transferId, peer, "Completed file transfer. " + st + ", " + sourceFile + ", " + localFile + ", duration="
                    + duration + ", readDuration=" + readDuration + ", sendDuration=" + sendDuration ) );
            }

            if ( handler != null ) {
                handler.fileSent( localFile );
            }
        } finally {
            // Runs on every exit path, including the stopped return and exceptions.
            FileHandle.close( handle );
        }

        return true;
    }

    /**
     * Sends one block as a data message replying to the request. The checksum always covers the
     * uncompressed bytes. The byte counter and the throttler apply even when a stop means the
     * block itself is not sent.
     */
    private void sendBlock( FileTransferRequestMessage message, final ThrottlerManager.ThrottlerInstance throttler, final Duration sendDuration,
        int numRead, ByteBuffer buf ) throws CompressionIOException, MessageException {
        final long requestId = message.getRequestId();
        final long transferId = message.getTransferId();
        final boolean compressed = message.isCompressed();

        // Records the uncompressed size of the block.
        counter.add( numRead, System.currentTimeMillis() );

        // The receiver recomputes this checksum over the data after decompressing it, so it must
        // be taken here, before compression, over the bytes that were read.
        int weakChecksum = RollingChecksum.calculate( buf ); // DON'T MESS WITH buffer ordinals

        final ByteBuffer sendBuf;
        if ( compressed ) {
            sendBuf = CompressUtility.compressZlib( buf );
        } else {
            sendBuf = buf;
        }

        if ( !isStopped( transferId ) ) {
            long start = System.currentTimeMillis();
            // Carries the request id and transfer id, so the requester can match each block to its
            // pending request.
            message.reply( new FileTransferDataMessage( service.getProtocolVersion(), requestId, transferId, compressed, weakChecksum, sendBuf ) );
            // Send time is charged with the uncompressed byte count, not the compressed size.
            sendDuration.addTimeAndBytes( System.currentTimeMillis() - start, numRead );
        }

        // A null throttler means the module sends without pacing.
        if ( throttler != null ) {
            throttler.throttle();
        }
    }

    /**
     * Uses get rather than containsKey, which also refreshes the id's recency in the
     * access-ordered map.
     */
    private boolean isStopped( long transferId ) {
        return stoppedTransfers.get( transferId ) != null;
    }

    private String msg( long transferId, RemotePeer peer, String s ) {
        // Every log line carries the transfer id, the peer's guid and the shared counter's current
        // value.
        return "FT::Server-tid=" + transferId + ", guid=" + peer.getGuid() + "; " + s + "; " + counter;
    }

    /**
     * Dev-null names skip the descendant lookup entirely. Other paths go through
     * FileUtility.getDescendentPath, which is declared to throw PathTraversalException; both
     * callers turn that into a session close.
     */
    private static File getLocalFile( File moduleDir, String sourcePath ) throws FileUtility.PathTraversalException {
        if ( FileTransferService.DevNullFile.isDevNull( sourcePath ) ) {
            final FileTransferService.DevNullFile nullFile = new FileTransferService.DevNullFile( moduleDir.getPath() + "/" + sourcePath );
            log.info( "DEV NullFile. {}, len={}", nullFile, nullFile.length() );
            return nullFile;
        }

        return FileUtility.getDescendentPath( moduleDir, sourcePath );
    }

}
