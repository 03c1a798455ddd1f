package com.ixlatra.service.upgrade;

import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.cpc.message.PatchFile;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

public class DownloadManager extends AWorker {

    public static interface IDownloadHandler {

        /**
         * Get the Guid of the current user's service
         */
        long getMyGuid();

        /**
         * Get the string representing which host to download from (e.g. "localhost" or "host:port").
         */
        String getDownloadHost();

        /**
         * downloading has completed
         */
        void filesDownloaded();

        /**
         * downloading failed
         */
        void downloadFailed();

        /**
         * restart the downloading process
         */
        void restartDownload();

        /**
         * Download the patch file via service-to-client messaging.
         *
         * @param srcPath
         *            - the service's local relative install folder path to the source file
         * @param destFile
         *            - the file to receive the patch data
         */
        void downloadByMessaging(String srcPath, File destFile) throws IOException;

        /**
         * Download the patch file via HTTP
         *
         * @param sourceUrl
         *            - the URL of the source file to download
         * @param destFile
         *            - the file to receive the file data
         * @return The actual output file (with name modifications for conflict resolution).
         */
        File downloadByHttp(URL sourceUrl, File destFile) throws IOException;

    }

    private static final Logger log = LoggerFactory.getLogger(DownloadManager.class);
    private static final String NAME = DownloadManager.class.getSimpleName();
    private static final String TMP = ".tmp";
    private static final String HOST_PARAM = "[host]";
    private static final String HOST_PARAM_REGEX = "\\[host\\]";

    private final IDownloadHandler handler;
    private final File patchDir;
    private Collection<PatchFile> patchFiles;
    private boolean patchProblem;
    private boolean awoken = false;

    public DownloadManager(IDownloadHandler handler, File patchDir) {
        super("DwldMgr");
        this.handler = handler;
        this.patchDir = patchDir;

        // since the DownloadManager doesn't 'recover' paused downloads, clear out any tmp files
        FileUtility.deleteFiles(this.patchDir, ".*\\" + TMP); // leading '.' to match as any char

    }

    /**
     * Indicate that the patch files for download are ready. If this is called while already running, the manager will
     * wakeup when it finishes any download in progress.
     *
     * @param patchFiles
     */
    public synchronized void start(Collection<PatchFile> patchFiles) {
        this.patchFiles = patchFiles;
        if (!super.isRunning()) {
            super.start();
        } else {
            // already running, notify to wakeup, yo!
            log.info(msg("DownloadManager already running, wakeup..."));
            this.awoken = true;
            super.wakeup();
        }
    }

    /*
     * Also sets awoken to true so that thread stops waiting.
     */
    @Override
    public synchronized void stop() {
        this.awoken = true; // stop any waiting thread
        super.stop();
        log.info("DownloadManager stopped.");
    }

    /**
     * Set the patch problem flag and delete patch files newer than the current version. This will keep all the patch
     * files from being downloaded on the next attempt.
     */
    public synchronized void removeUpgrades(long currentVersion) {
        patchProblem = true;

        File[] files = patchDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    long version = PatchListBuilder.getVersionNumber(file.getName());
                    if (version > currentVersion) {
                        // delete this as a problematic patch
                        file.delete();
                    }
                }
            }
        }
    }

    private synchronized Collection<PatchFile> getPatchFiles() {
        return patchFiles != null ? ImmutableList.copyOf(patchFiles) : Collections.EMPTY_LIST;
    }

    @Override
    protected void doWork() throws Exception {
        awoken = false; // operating with latest patch list
        boolean havePatchesToApply = false;

        if (!patchProblem) {
            // Try to download patches!
            Collection<PatchFile> patchFiles = getPatchFiles();
            if (downloadPatches(patchFiles)) {
                havePatchesToApply = true;
            }
        } else {
            patchProblem = false; // reset flag...try again next time
        }

        if (!havePatchesToApply) {
            handler.downloadFailed();
            HistoryLogger.warning(NAME + ".error.retry");
            // no patches to apply, retry in an hour or whenever the patch list is updated (whichever comes first)
            synchronized (this) {
                try {
                    long waitTime = (1 * 60 * 60 * 1000);
                    this.wait(waitTime); // wait until one hour has elapsed or
                    // there is a patch list update signal.
                    if (!this.awoken) {
                        // the wait timed out without a new patch list, so let the handler restart the download
                        handler.restartDownload();
                        stop(); // this worker is done now
                    }
                } catch (InterruptedException ex) {
                    log.warn(msg("Exception waiting in download manager " + ex), ex);
                } finally {
                    this.awoken = false; // very important to reset this flag or
                                         // endless loop!
                }
            }
        } else {
            // let the handler know that patch files have been downloaded...
            handler.filesDownloaded();
            stop(); // this worker is done now
        }
    }

    /**
     * Download the specified PatchFiles to this computer's patch directory.
     *
     * @param patchFiles
     * @return true if at least one patch was downloaded
     */
    @VisibleForTesting
    public boolean downloadPatches(Collection<PatchFile> patchFiles) {
        boolean downloadedFiles = false;
        for (PatchFile patchFile : patchFiles) {
            if (downloadPatch(patchFile)) {
                // successfully downloaded
                downloadedFiles = true;
            } else {
                // downloading failed; don't continue or skip ahead to next
                // patch
                // break out of loop to drop through to delay before repeat
                break;
            }
        }
        return downloadedFiles;
    }

    // ************************************************
    // ** AWorker method overrides
    // ************************************************

    /**
     * Try to handle the exception and inform the caller whether worker should simply continue.
     *
     * @return true if should continue
     */
    @Override
    protected boolean handleException(Throwable t) {
        log.warn(msg("Unexpected Exception running download manager! " + t), t);
        return true;
    }

    // *************************************************
    // ** Private methods
    // *************************************************
    private boolean downloadPatch(PatchFile patchFile) {
        String urlString = null;
        try {
            File outputFile;
            urlString = getDownloadUrl(patchFile);
            MD5Value md5 = new MD5Value(patchFile.getMd5Bytes());
            URL url = new URL(urlString);
            outputFile = new File(patchDir, getFilename(url));
            if (outputFile.exists()) {
                if (confirmMD5(outputFile, md5)) {
                    // already have the file
                    log.info(msg("Valid patch file already exists...skipping download - file=" + outputFile));
                    return true;
                } else {
                    // invalid existing file, must have been interupted before
                    // completion...start over.
                    log.info(msg("MD5 checksum failed for existing downloaded patch...deleting - file=" + outputFile));
                    boolean deleted = outputFile.delete();
                    if (!deleted) {
                        log.warn(msg("Failed to delete file after failed MD5 check when file already exists, not continuing"), outputFile);
                        return false;
                    }
                }
            }

            if (patchFile.isUseMessaging()) {
                // extract the file source path without the server name from
                // urlString
                String filePath = new URL(urlString).getPath(); // e.g.
                // "/installs/ui/ui-42-1331656267.jar"
                int ind = filePath.indexOf("installs");
                String srcPath = filePath.substring(ind + "installs".length());
                log.info(msg("Transferring patch at " + srcPath));
                handler.downloadByMessaging(srcPath, outputFile); // use msg to download patch
            } else {
                log.info(msg("Downloading patch from " + urlString));
                outputFile = handler.downloadByHttp(new URL(urlString), outputFile); // http connection to download patch
            }

            if (confirmMD5(outputFile, md5)) {
                HistoryLogger.info(NAME + ".complete", ver(patchFile));
                log.info("MD5 checksum matches, continuing with patch");
                return true;
            }

            boolean deleted = outputFile.delete();
            if (!deleted) {
                log.warn(msg("Failed to delete file after failed MD5 check following download"), outputFile);
            }
            HistoryLogger.warning(NAME + ".error.verification", ver(patchFile));
            return false;
        } catch (MalformedURLException e) {
            log.warn(msg("Malformed patch url=" + urlString), e);
            HistoryLogger.warning(NAME + ".error.invalidUrl", ver(patchFile), urlString);
            return false;
        } catch (IOException e) {
            log.warn(msg("Unable to download patch. url=" + urlString + ", " + e), e);
            HistoryLogger.warning(NAME + ".error.connectionLost", ver(patchFile));
            return false;
        } catch (Throwable e) {
            log.warn(msg("Unknown exception downloading patches! url=" + urlString + ", " + e), e);
            return false;
        }
    }

    /**
     * Return the download URL from a server. If the patchFile has a HOST_PARAM inside the URL replace it with the
     * correct host name
     *
     * @param patch
     * @return the download URL
     * @throws MalformedURLException
     */
    private String getDownloadUrl(PatchFile patch) throws MalformedURLException {
        String baseURL = patch.getUrl();

        if (!baseURL.contains(HOST_PARAM)) {
            return baseURL;
        }

        URL bogusHostURL = new URL(baseURL.replaceAll(HOST_PARAM_REGEX, "example.com"));
        HostAndPort hostAndPort = HostAndPort.fromString(handler.getDownloadHost());
        final int port = (hostAndPort.hasPort()) ? hostAndPort.getPort() : bogusHostURL.getPort();
        URL validURL = new URL(bogusHostURL.getProtocol(), hostAndPort.getHost(), port, bogusHostURL.getFile());

        String reifiedURL = validURL.toExternalForm();
        if (reifiedURL.contains("?")) {
            reifiedURL += "&guid=" + handler.getMyGuid();
        } else {
            reifiedURL += "?guid=" + handler.getMyGuid();
        }
        return reifiedURL;
    }

    /**
     * Return the patch version as a string.
     *
     * @param patchFile
     * @return the version
     */
    private String ver(PatchFile patchFile) {
        return Long.toString(patchFile.getVersion());
    }

    private String getFilename(URL url) {
        String file = url.getPath();
        return file.substring(file.lastIndexOf('/'));
    }

    private boolean confirmMD5(File file, MD5Value expectedMd5) {
        try {
            MD5Value calculatedMd5 = FileUtility.generateFileChecksum(file);
            boolean equals = calculatedMd5.equals(expectedMd5);
            if (!equals) {
                log.warn(msg("MD5 confirmation FAILED! expectedMd5=" + expectedMd5 + ", calculatedMd5=" + calculatedMd5 +", file.length=" + file.length() + ", file=" + file));
            }
            return equals;
        } catch (IOException e) {
            log.warn(msg("Exception generating patch file checksum! - file=" + file + ", " + e), e);
            return false;
        }
    }

    // *************************************************
    // ** Logging and Debug
    // *************************************************

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("DownloadManager[");
        buffer.append("patchDir = ").append(patchDir);
        buffer.append(", patchFiles = ").append(patchFiles);
        buffer.append(", patchProblem = ").append(patchProblem);
        buffer.append("]");
        return buffer.toString();
    }

    public String msg(String s) {
        return "DOWNLOAD:: " + s + "; " + this;
    }

}
