package com.ixlatra.common.filetransfer;

import com.ixlatra.common.filetransfer.message.FileListingRequestMessage;
import com.ixlatra.common.filetransfer.message.FileListingResponseMessage;
import com.ixlatra.common.filetransfer.message.FileTransferRequestMessage;
import com.ixlatra.common.filetransfer.message.FileTransferResponseMessage;
import com.ixlatra.common.filetransfer.message.FileTransferStopMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.Level;

public class FileTransfer {

    private static final Logger log = LoggerFactory.getLogger(FileTransfer.class);

    public interface Property {
        String FILE_TRANSFER_LIMIT_LOWER_BOUND_MB = "b42.transfer.limit.lower.bound.mb";
        int FILE_TRANSFER_LIMIT_LOWER_BOUND_MB_DEFAULT = 128;
    }

    // =================================================================

    private final byte protocolVersion;

    private final long transferId;

    private final RemotePeer peer;

    private final String moduleName;

    private final String srcPath;

    private final File dstPath;

    private final long dataWaitTime;

    private final Level level;

    private final Set<FileTransferOption> options = EnumSet.noneOf(FileTransferOption.class);

    private final IFileTransferBlockingRequestorFactory requestorFactory;

    private FileTransferResult result;

    private BlockingRequester requester;

    private DiskUsageLimit diskUsageLimit;

    private long totalExpectedBytes = 0;

    private long totalReceivedBytes = 0;

    // =========================================================================================================
    // Methods for interacting with FileTransfer are: execute() & stop()

    /**
     * Create a new file transfer for this client pulling {@code srcPath} from {@code peer}.
     * 
     * @param moduleName
     * @param peer
     * @param srcPath
     *            The path being copied from the remote client.
     * @param dstPath
     *            The local path being copied to
     */
    FileTransfer(byte protocolVersion, long transferId, RemotePeer peer, String moduleName, String srcPath, File dstPath,
            long dataTransferWaitTime, Level level, IFileTransferBlockingRequestorFactory requestorFactory,
            DiskUsageLimit diskUsageLimit, FileTransferOption... options) {
        this.protocolVersion = protocolVersion;
        this.transferId = transferId;
        this.peer = peer;
        this.moduleName = moduleName;
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        this.dataWaitTime = dataTransferWaitTime;
        this.level = level;

        this.diskUsageLimit = diskUsageLimit;

        for (FileTransferOption o : options) {
            if (o != null) {
                this.options.add(o);
            }
        }

        this.requestorFactory = requestorFactory;
    }

    private boolean isOption(FileTransferOption o) {
        return options.contains(o);
    }

    /**
     * Start the transfer and block until it is complete.
     * 
     * @return The result of the transfer
     * @throws FileTransferException
     *             There was a problem making the request or communicating with the remote client.
     */
    FileTransferResult execute() throws FileTransferException {
        log.info(msg("START. moduleName=" + moduleName + ", srcPath=" + srcPath + ", dstPath=" + dstPath + ", dataWaitTime="
                + dataWaitTime + ", options=" + options));

        // Transfers block on replies, so running one on a messaging thread could stall that
        // thread's own reply delivery.
        assert !Thread.currentThread().getName().startsWith("MQ-") : "File Transfer cannot be run from a messaging thread";

        this.result = new FileTransferResult(transferId);

        final FileListing listing = getFileListing(srcPath);
        final FileItem requested = listing.getRequested();

        // A remote directory cannot be copied onto a destination that is not a local directory.
        if (!dstPath.isDirectory() && requested.isDirectory()) {
            throw new FileTransferException(srcPath, FileTransferErrorCode.SRC_MUST_BE_A_FILE);
        }

        totalExpectedBytes = requested.getLength();
        if (diskUsageLimit != null) {
            if (requested.isDirectory()) {
                // check the lower bound - if the entire folder size is small enough, don't enforce the disk usage limit
                long bytes = SystemProperties.getOptionalLong(Property.FILE_TRANSFER_LIMIT_LOWER_BOUND_MB,
                        Property.FILE_TRANSFER_LIMIT_LOWER_BOUND_MB_DEFAULT) * 1000 * 1000;
                if (totalExpectedBytes <= bytes) {
                    log.debug(msg("Small directory size, ignoring disk usage limit."));
                    // Clearing the limit here also stops it from being passed on to each file
                    // requestor below.
                    diskUsageLimit = null;
                }
            }
            // This whole-transfer check runs once up front. Each file is checked again with the
            // bytes still remaining.
            if (diskUsageLimit != null && diskUsageLimit.isExceedingLimit(totalExpectedBytes)) {
                throw new FileTransferException(srcPath, FileTransferErrorCode.DST_DISK_FULL);
            }
        }

        if (requested.isDirectory()) {
            // processListing is recursive
            processListing(listing);
        } else {
            // single-file
            transferFile(requested);
        }

        // The rate is source bytes over stopwatch elapsed time across every listing and file.
        long overallRateInSec = (long) MathUtils.getRate(result.getNumSrcBytes(), result.getSt().getElapsed());
        log.info(msg(result.getSt() + ", DONE. overallRateInSec=" + Formatter.getFileSizeString(overallRateInSec) + "/s"
                + " , srcPath=" + srcPath + ", dstPath=" + dstPath + ", result=" + result));
        return result;
    }

    public void stop() {
        // Only the current request is stopped. Before the first request, calling stop does
        // nothing.
        if (requester != null) {
            log.info(msg("STOP. " + result));
            requester.stop();
        }
    }

    // =========================================================================================================

    /**
     * Recursively transfer all files contained in the given listing.
     * 
     * @param listing
     *            File listing for the files to transfer.
     * @throws FileTransferException
     *             There was a problem transferring the file or communicating with the remote client.
     */
    private void processListing(FileListing listing) throws FileTransferException {
        final ArrayList<FileItem> children = listing.getChildren();
        for (FileItem child : children) {
            if (child.isDirectory()) {
                // try to create it and then recurse into it
                final File outputFile = getOutputFile(child);
                // The mkdir result is ignored. The time is set only if the directory now exists,
                // whether or not it was just made.
                outputFile.mkdir();
                if (outputFile.exists()) {
                    outputFile.setLastModified(child.getLastModified());
                }
                FileListing subListing = getFileListing(child.getPath());
                // Recursion depth follows the depth of the remote tree, and each level makes its
                // own listing request.
                processListing(subListing);
            } else {
                // transfer the file
                transferFile(child);
            }
        }

        if (listing.getRequested().isDirectory()) {
            final boolean delete = isOption(FileTransferOption.Delete);
            if (delete) {
                // Deletion runs after the children are copied, so every local entry that matches a
                // remote one is kept.
                deleteMissing(listing);
            }
        }
    }

    /**
     * Delete files from the local file system which are not in the listing (remote).
     * 
     * @param listing
     *            The remote listing
     */
    private void deleteMissing(final FileListing listing) {
        assert listing.getRequested().isDirectory();

        final Set<File> srcSet = getSrcSet(listing);
        final Set<File> dstSet = getDstSet(listing);

        final Iterator<File> iterator = dstSet.iterator();
        while (iterator.hasNext()) {
            final File dstFile = iterator.next();
            // Matching uses File equality against the paths produced by getOutputFile for the
            // remote children.
            if (srcSet.contains(dstFile)) {
                iterator.remove();
            }
        }

        // dstSet now has all the extraneous files
        for (final File toDelete : dstSet) {
            log.log(level, msg("Deleting local file. " + toDelete));
            // Removes whole subtrees for local directories that no longer exist remotely.
            FileUtility.deleteAll(toDelete);
        }
    }

    private Set<File> getSrcSet(final FileListing listing) {
        // listing represents the remote source directory
        final ArrayList<FileItem> children = listing.getChildren();

        final Set<File> srcSet = new HashSet<File>(children.size());
        for (final FileItem child : children) {
            srcSet.add(getOutputFile(child));
        }

        return srcSet;
    }

    private Set<File> getDstSet(final FileListing listing) {
        // the set we're all about
        final Set<File> dstSet = new HashSet<File>();

        // listing is the remote source directory
        final FileItem requested = listing.getRequested();
        // translate that against our local destination directory
        final File outputFile = getOutputFile(requested);
        // get all the children
        final File[] listFiles = outputFile.listFiles();
        // stuff them in the set
        if (listFiles != null && listFiles.length > 0) {
            for (final File child : listFiles) {
                dstSet.add(child);
            }
        }

        return dstSet;
    }

    // =========================================================================================================

    /**
     * Get a FileListing from the remote peer for {@code srcPath}.
     * 
     * @param srcPath
     * @return The file listing
     * @throws FileTransferException
     *             There was a problem making the request or communicating with the remote client.
     */
    private FileListing getFileListing(String srcPath) throws FileTransferException {
        final Stopwatch st = new Stopwatch();

        final FileListingRequestMessage request = new FileListingRequestMessage(protocolVersion, transferId, moduleName, srcPath);
        final BlockingRequester<FileListingRequestMessage, FileListingResponseMessage> requester = new BlockingRequester<FileListingRequestMessage, FileListingResponseMessage>(
                peer, request);
        this.requester = requester;
        requester.setWaitTime(dataWaitTime);
        final FileListingResponseMessage response = requester.sendAndBlock();

        if (response == null) {
            log.warn(msg("getFileListing(): Messaging response timed out... " + peer));
            throw new FileTransferException(srcPath, FileTransferErrorCode.MESSAGE_ERROR);
        }
        if (!response.isSuccess()) {
            throw new FileTransferException(srcPath, response.errorSet());
        }

        final FileListing l = response.getFileListing();
        log.log(level, msg(st + ", " + l));
        // Every returned path is checked before use, so a listing that would escape dstPath (for
        // example via "..") fails the whole transfer.
        if (!isWithinDestination(l.getRequested())) {
            throw new FileTransferException(l.getRequested().getPath(), FileTransferErrorCode.MESSAGE_ERROR);
        }
        for (final FileItem child : l.getChildren()) {
            if (!isWithinDestination(child)) {
                throw new FileTransferException(child.getPath(), FileTransferErrorCode.MESSAGE_ERROR);
            }
        }
        // The listing is recorded only after every path in it has passed the check.
        result.add(l);
        return l;
    }

    /**
     * Return true if the local location for the given item stays inside the destination directory.
     * 
     * @param item
     * @return true if the item resolves to a location below {@code dstPath}
     */
    private boolean isWithinDestination(FileItem item) {
        if (!dstPath.isDirectory()) {
            // When dstPath is a single file, every item maps to that file, so no escape is
            // possible.
            return true;
        }
        try {
            final Path base = dstPath.toPath().toAbsolutePath().normalize();
            // Normalising collapses "." and ".." before the prefix test. startsWith compares whole
            // path elements, not characters.
            final Path target = new File(dstPath + "/" + item.getPath()).toPath().toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            // A path the platform cannot represent counts as outside the destination.
            return false;
        }
    }

    /**
     * Transfer a file from the remote client.
     * 
     * @param srcFile
     * @throws FileTransferException
     *             There was a problem making the request or communicating with the remote client.
     */
    private void transferFile(FileItem srcFile) throws FileTransferException {

        final File outputFile = getOutputFile(srcFile);

        // quick size/date check if the file already exists
        if (outputFile.exists() && outputFile.length() == srcFile.getLength()
                && outputFile.lastModified() == srcFile.getLastModified()) {
            log.log(level, msg("Skipping existing file. " + (outputFile)));
            result.numSkipped();
            return;
        }

        final Stopwatch st = new Stopwatch();

        if (log.isTraceEnabled()) {
            log.trace(msg("Starting file transfer. " + srcFile + ", outputFile=" + outputFile));
        }

        // This assumes earlier files arrived whole. Skipped and failed files are not counted, so
        // the remaining figure can overstate what is still to come.
        long remainingBytes = totalExpectedBytes - totalReceivedBytes;
        final boolean compressed = isOption(FileTransferOption.Compress);
        final FileTransferRequestMessage request = new FileTransferRequestMessage(protocolVersion, transferId, moduleName, srcFile,
                compressed);
        final FileTransferBlockingRequestor requester = requestorFactory.create(peer, request, outputFile, result, diskUsageLimit,
                remainingBytes);
        this.requester = requester;
        requester.setWaitTime(dataWaitTime);
        FileTransferResponseMessage response = (FileTransferResponseMessage) requester.sendAndBlock();

        if (response == null) {
            log.warn(msg("transferFile(): Messaging response timed out... " + peer));
            // A null response means a timeout or a stop. The stop reason picks the error code, and
            // DISK_FULL maps to DST_DISK_FULL.
            throw new FileTransferException(srcFile.getPath(), mapReasonToError(requester.getTransferStopReason()));
        }
        if (!response.isSuccess()) {
            // The top-level srcPath is reported here, not the file that failed.
            throw new FileTransferException(srcPath, response.errorSet());
        }

        final boolean completed = response.isCompleted();

        if (completed) {
            // Only completed files reduce the remaining bytes passed to later requestors.
            totalReceivedBytes += srcFile.getLength();

            result.numCompleted();
            log.log(level, msg(st + ", transfered: " + srcFile + ", outputFile=" + outputFile));
        } else {
            // A response that succeeded but did not complete is counted as failed without
            // throwing, so the transfer continues.
            result.numFailed();
            log.warn(msg(st + ", FAIL: " + srcFile + ", outputFile=" + outputFile));
        }
    }

    /**
     * Take an input item and create a file in the correct local location.
     * 
     * @param srcFile
     *            The file we'd like to create.
     * @return A File in the correct location of the local file system.
     */
    private File getOutputFile(FileItem srcFile) {
        String path = srcFile.getPath();
        // Dev-null paths get a special file under dstPath, whatever kind of path dstPath is.
        if (FileTransferService.DevNullFile.isDevNull(path)) {
            FileTransferService.DevNullFile nullFile = new FileTransferService.DevNullFile(dstPath + "/" + path);
            log.info("DEV NullFile. " + nullFile + ", len=" + nullFile.length());
            return nullFile;
        }
        File outputFile;
        if (dstPath.isDirectory()) {
            outputFile = new File(dstPath + "/" + path);
        } else {
            // When the destination is a single file, every item is written to it.
            outputFile = dstPath;
        }
        return outputFile;
    }

    // =========================================================================================================

    /**
     * Maps a stop reason to an error code
     * 
     * @param transferStopReason
     *            stop reason
     * @return error code for reason
     */
    private FileTransferErrorCode mapReasonToError(FileTransferStopMessage.TransferStopReason transferStopReason) {
        // A null reason throws NullPointerException here.
        switch (transferStopReason) {
        case DISK_FULL:
            return FileTransferErrorCode.DST_DISK_FULL;
        default:
            return FileTransferErrorCode.MESSAGE_ERROR;
        }
    }

    /**
     * Decorate this message with this transferId
     * 
     * @param s
     * @return the decorated message
     */
    private String msg(String s) {
        return "FT::Client-tid=" + this.transferId + ", guid=" + this.peer.getGuid() + "; " + s;
    }
}
