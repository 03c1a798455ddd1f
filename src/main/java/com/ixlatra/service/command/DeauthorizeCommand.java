/*
 * Refuses to run while the app is upgrading. When the service is connected and logged in to the
 * CPC and the model asks for reauthorization, the deauthorization is forwarded to the CPC on a
 * background thread. Otherwise the app deauthorizes locally.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.CPCDeauthorizeBlockingRequestor;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class DeauthorizeCommand extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(DeauthorizeCommand.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (app.isUpgrading()) {
            log.debug("Upgrading.");
            result.setError(CPErrors.Global.UPGRADING);
            return;
        }

        // Both the peer connection to the CPC's guid and the CPC login must hold before forwarding
        // is considered.
        final boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid()) && app.getPeer().isCPCLoggedIn();
        if (alreadyConnected && app.getModel().isReauthorize()) {
            sendToCPC(result);
        } else {
            app.deauthorize(null, "Command 'deauthorize'");
        }
    }

    private void sendToCPC(CommandResult result) {
        CPCDeauthorizeBlockingRequestor requester = new CPCDeauthorizeBlockingRequestor(app, null, false, false);
        // The requestor runs on its own thread, so execute returns at once and the result reports
        // only that the command was forwarded, not its outcome.
        new Thread(requester).start();
        result.setResult("Command forwarded to CPC.");
    }
}
