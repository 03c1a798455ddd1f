/*
 * Copies language files to a destination path by asking the shared FileTransferService instance to
 * transfer them through a given remote peer, logging before and after. The peer and the
 * destination are fixed at construction, so each call to execute runs the same transfer again.
 */
package com.ixlatra.common.languageupdate;

import com.ixlatra.common.filetransfer.FileTransferException;
import com.ixlatra.common.filetransfer.FileTransferResult;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;

import org.apache.logging.log4j.Level;

public class LanguageUpdateClient {
    private static final Logger log = LoggerFactory.getLogger(LanguageUpdateClient.class);

    final RemotePeer transferPeer;
    final String dstPath;

    public LanguageUpdateClient(RemotePeer transferPeer, String dstPath) {
        this.transferPeer = transferPeer;
        this.dstPath = dstPath;
    }

    public void execute() throws FileTransferException {
        log.info("LANG:: Transferring languge files. dstPath=" + dstPath + ", transferPeer=" + transferPeer);
        // Any FileTransferException thrown by transfer propagates out of execute, so the "Transfer
        // done" line is logged only when transfer returns a result.
        FileTransferResult result = FileTransferService.getInstance().transfer(transferPeer, "languages", "", dstPath,
                        60 * 1000L, Level.DEBUG);
        log.info("LANG:: Transfer done. " + result);
    }

}
