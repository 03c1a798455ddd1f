/*
 * Sends one service log to the CPC peer as a gzip copy. With exactly one argument, that argument
 * names the log; otherwise a full dump is produced first and "service.log.0" is used. The command
 * connects to CPC and stops with CPC_UNAVAILABLE if no peer exists. It then resolves the file
 * inside the log folder, compresses it to a temporary file named by timestamp, and hands that file
 * to CPCLogCopier. The temporary file is removed whether or not the send succeeds.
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
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.util.Date;

@NoAuthentication
public class SendLogCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(SendLogCommand.class);

    private static final String FORMAT = "yyyy_MM_dd_HHmmss";
    private static final String GZIP = ".gz";

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // determine which log file to send to CPC
        String logName = "service.log.0";
        // Zero arguments or two or more arguments both take the dump path and keep the default
        // name.
        if (args.length == 1) {
            logName = args[0];
        } else {
            // send a dump with logs
            DumpCommand.executeDirect(this.app, "all");
        }

        final PeerController pc = this.app.getPeer();
        pc.connectCPC(true);

        RemotePeer cpc = pc.getCPC();
        if (cpc == null) {
            log.warn("SendLog:: Unable to send log file, CPC peer doesn't exist yet. Likely because we are deauthorized.");
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
            return;
        }
        final String parent = CpsFolders.getLogFolder();
        File logFile = new File(parent + "/" + logName);
        // For example, "service.log" that is missing is retried as "service.log.0", and
        // "service.log.0" is retried as "service.log.0.0".
        if (!logFile.exists()) {
            // fall back to the same name with a ".0" suffix
            logFile = new File(parent + "/" + logName + ".0");
        }
        // A missing file is only logged; the result is not marked as an error.
        if (logFile.exists() && isWithinFolder(new File(parent), logFile)) {
            File gzip = null;
            try {
                final long logTimestamp = System.currentTimeMillis();
                // The pattern gives year_month_day_hourminutesecond followed by ".gz", so two
                // sends within the same second produce the same name.
                final String filename = Time.getTimeString(new Date(logTimestamp), FORMAT) + GZIP;

                gzip = new File(logFile.getParentFile(), filename);
                // This clears any leftover file with this name so that gzip writes a fresh one.
                gzip.delete();

                FileUtility.gzip(logFile, gzip);

                final CPCLogCopier copier = new CPCLogCopier();
                copier.sendCopy(cpc, gzip, logFile.getName(), null, result);
            } finally {
                if (gzip != null) {
                    gzip.delete();
                }
            }
        } else {
            log.info("SendLog:: Log file doesn't exist " + logName);
        }
    }

    /**
     * Compares canonical paths, so ".." and links are resolved before the check. The trailing
     * separator keeps a sibling such as "/x/logs2/a" from matching the base "/x/logs". The folder
     * itself also fails, because "/x/logs" does not start with "/x/logs/".
     */
    private static boolean isWithinFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
