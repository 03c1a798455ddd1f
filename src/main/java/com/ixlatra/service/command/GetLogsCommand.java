/*
 * Gathers the service logs into a single zip and returns its absolute path. Parameters can contain
 * a "server" flag and a numeric ticket. The command first writes a full dump so the log files
 * include it, then deletes zips in the log folder that are older than four weeks. It then zips the
 * remaining plain log files under a name built from the ticket, guid, computer name and time. When
 * the request came from the server or carries a ticket, the zip is also sent to the CPC.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.annotation.NoAuthentication;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

@NoAuthentication
public class GetLogsCommand extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(GetLogsCommand.class);
    private static final String ZIP_EXT = ".zip";
    /**
     * In this pattern {0} is the ticket prefix, {1} the guid with no grouping separators, {2} the
     * cleaned computer name and {3} the time. For example, ticket 42, guid 1234567 and computer
     * "Office PC" give "42_cl_1234567_office_pc_", followed by the time string and ".zip".
     */
    private static final String ZIP_FILENAME_FORMAT = "{0}cl_{1,number,####}_{2}_{3}.zip";
    private static final String DATE_FORMAT = "yyyy_MMdd_HHmm";

    public interface Params {
        String SERVER_INITIATED = "server";
    }

    @Override
    public void execute(CommandResult result, String... params) throws Exception {
        boolean fromServer = false;
        Long ticket = null;
        // Each parameter must be either "server" or a number that parses as a Long. If several
        // numbers are given, the last one becomes the ticket. Anything else is a usage error
        // before any dump or zip work is done.
        for (String param : params) {
            if (LangUtils.equals(param, Params.SERVER_INITIATED)) {
                fromServer = true;
            }
            else {
                try {
                    ticket = Long.parseLong(param);
                }
                catch (NumberFormatException e) {
                    result.setUsageError();
                    return;
                }
            }
        }

        // first dump ALL logs.
        DumpCommand.executeDirect(app, "all");

        log.info("GetLogs:: Retrieve logs; ticket=" + ticket + ", fromServer=" + fromServer);

        // clean up any really old previous zips
        cleanup();

        File zipFile;
        try {
            zipFile = zip(ticket, result);
            // zip returns null only after setting an error because the zip folder could not be
            // created, so the command stops with that error.
            if (zipFile == null || !result.isSuccess()) {
                return;
            }
        }
        catch (IOException e) {
            log.warn("GetLogs:: Unable to zip logs. " + e.getMessage(), e);
            result.setSystemError("Failed to zip logs, " + e.getMessage());
            return;
        }

        // The zip is sent to the CPC when either the server flag or a ticket is present.
        if (fromServer || ticket != null) {
            sendToCPC(zipFile, ticket, result);
        }

        result.setResult(zipFile.getAbsolutePath());
    }

    /**
     * Asks the peer controller to connect to the CPC, then sends the file only if a connected CPC
     * is available; otherwise CPC_UNAVAILABLE is set.
     */
    private void sendToCPC(File zipFile, Long ticket, CommandResult result) throws Exception {
        final PeerController pc = app.getPeer();

        pc.connectCPC(true);
        RemotePeer cpc = pc.getCPC();

        if (cpc != null && cpc.isConnected()) {
            log.info("GetLogs:: Sending logs to CPC. file=" + zipFile);
            final CPCLogCopier copier = new CPCLogCopier();
            copier.sendCopy(cpc, zipFile, null, ticket, result);
            log.info("GetLogs:: Logs sent to CPC. file=" + zipFile);
        }
        else {
            log.warn("GetLogs:: Unable to send log files to CPC.");
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
        }
    }

    private File zip(Long ticket, CommandResult result) throws IOException {
        final File logFolder = getLogFolder();
        // Only regular, non-hidden files are taken, and names ending in ".zip" or "lck" are
        // excluded. Subfolders and earlier zips are therefore not packed into the new archive.
        final File[] logFiles = logFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File child) {
                String name = child.getName();
                boolean file = child.isFile();
                boolean zipFile = file && name.endsWith(ZIP_EXT);
                boolean lockFile = file && name.endsWith("lck");
                return file && !child.isHidden() && !zipFile && !lockFile;
            }
        });

        // zip 'em up.
        final File zipFile = getZipFile(ticket);

        // create zip folder if needed.
        if (!zipFile.getParentFile().exists()) {
            boolean created = FileUtility.mkdirs(zipFile.getParentFile());
            if (!created) {
                String msg = "GetLogs:: Unable to create ZIP folder within logs; zipFolder=" + zipFile.getParent();
                log.warn(msg);
                result.setError(CPErrors.Global.SYSTEM);
                result.setResult(msg);
                return null;
            }
        }

        final File zippedFile = FileUtility.zip(logFiles, zipFile);
        log.info("GetLogs:: Logs zipped to " + zippedFile);
        return zippedFile;
    }

    /**
     * The ticket prefix is empty when there is no ticket. The computer name is lowercased and cut
     * to 10 characters, then stripped of anything other than letters, digits and spaces, and runs
     * of whitespace become one underscore. For example, "Office PC #12" becomes "office pc " after
     * the cut, "office pc" after trim, and "office_pc" at the end.
     */
    private File getZipFile(Long ticket) {
        String prefix = (ticket != null) ? ("" + ticket + "_") : "";
        // Computer Name, lower-case, only allow [0-9a-z], max 10 chars
        String computerName = app.getMyComputer().getName().toLowerCase();
		if (computerName.length() > 10) {
		    computerName = computerName.substring(0, 10).trim();
	    }
		// Stripping happens after the cut, so the final name can be shorter than 10 characters.
		computerName = computerName.replaceAll("[^a-zA-Z0-9 ]", "");
		// Convert whitespace to single underscores
		computerName = computerName.replaceAll("[\\s]+", "_");
		// Date Time, yyyy_MMdd_HHmm
        String datetime = Time.getCurrentTimeString(DATE_FORMAT);

        String filename = MessageFormat.format(ZIP_FILENAME_FORMAT,
                prefix, Long.valueOf(app.getMyGuid()), computerName, datetime);

        final File logFolder = getLogFolder();

        return new File(logFolder, filename);
    }

    /**
     * Deletes zip files in the log folder whose last modification is more than four weeks old.
     */
    private void cleanup() {
        final File logFolder = getLogFolder();

        // find zips older than four weeks.
        final File[] oldFiles = logFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File child) {
                boolean zipFile = child.isFile() && child.getName().endsWith(ZIP_EXT);
                long lastModified = child.lastModified();
                long duration = Time.getNowInMillis() - lastModified;
                // four weeks in milliseconds
                boolean old = duration > 2419200000L;
                return zipFile && old;
            }
        });

        // delete old ZIPs.
        if (LangUtils.hasElements(oldFiles)) {
            for (File file : oldFiles) {
                String fileInfo = "file=" + file + ", lastModified=" + new Date(file.lastModified());
                // A failed delete is only logged as a warning; it does not affect the command
                // result.
                boolean deleted = file.delete();
                if (deleted) {
                    log.info("GetLogs:: DELETED file; " + fileInfo);
                }
                else {
                    log.warn("GetLogs::  Failed to delete file; " + fileInfo);
                }
            }
        }
    }

    private File getLogFolder() {
        return new File(CpsFolders.getLogFolder());
    }
}
