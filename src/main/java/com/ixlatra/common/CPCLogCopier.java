package com.ixlatra.common;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Sends a log file to the authority: the file's bytes in CPCLogCopyMessage chunks, then a
 * CPCLogCopyDoneMessage. All messages of one copy carry the same log timestamp.
 */
public class CPCLogCopier {

    private static final Logger log = LoggerFactory.getLogger(CPCLogCopier.class);

    private static final int CHUNK_SIZE = 64 * 1024;

    /**
     * @param extractName the name of the log inside a compressed file, or null
     * @param ticket the support ticket the logs belong to, or null
     */
    public void sendCopy(RemotePeer cpc, File file, String extractName, Long ticket, CommandResult result) throws IOException {
        final String filename = file.getName();
        final long logTimestamp = Time.getNowInMillis();
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            while ((read = in.read(buffer)) > 0) {
                cpc.sendMessage(new CPCLogCopyMessage(filename, logTimestamp, Arrays.copyOf(buffer, read), read));
            }
            cpc.sendMessage(new CPCLogCopyDoneMessage(filename, logTimestamp, extractName, ticket));
            log.info("Log copy sent. file={}, bytes={}", file, file.length());
        } catch (PeerException e) {
            log.warn("Unable to send log copy. file={}, {}", file, e.toString());
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
        }
    }
}
