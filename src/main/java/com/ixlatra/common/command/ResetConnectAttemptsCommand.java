/*
 * Resets the connection attempt counts held by the peer group of the app's peer layer.
 */
package com.ixlatra.common.command;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.PeerLayer;

public class ResetConnectAttemptsCommand extends ClientBackupCommand {
    private static final Logger log = LoggerFactory.getLogger(ResetConnectAttemptsCommand.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        PeerLayer peer = app.getPeer().getPeer();
        // If there is no peer layer, the command does nothing and writes no log line.
        if (peer != null) {
            log.info("resetConnectAttempts Resetting connection attempts");
            peer.getPeerGroup().resetConnectAttempts();
        }
    }

}
