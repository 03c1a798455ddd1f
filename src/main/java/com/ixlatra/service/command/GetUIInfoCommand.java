/*
 * Reads the UI connection details and reports the address, the service's peer port, the UI port
 * and an HTTP port, or sets an unknown-command error when the details are unusable.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.ui.UIInfoUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

public class GetUIInfoCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(GetUIInfoCommand.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        UIInfoUtility.UIConnectionDetailsResult conn = UIInfoUtility.getUIConnectionDetails();
        // The details count as unusable when they are missing, have no address, or have a port of
        // zero or less.
        if (conn == null || !LangUtils.hasValue(conn.getAddress()) || conn.getPort() <= 0) {
            log.info("Couldn't get connection details; .ui_info file may be empty, missing, or otherwise un-readable.");
            result.setError(CPErrors.Command.UNKNOWN);
        }
        else {
            final String address = conn.getAddress();
            final Integer uiPort = conn.getPort();
            // The HTTP port is always one above the UI port; for example, UI port 4243 gives HTTP
            // port 4244.
            final int httpPort = uiPort + 1;
            // The reported "Port" comes from the peer layer's location, not from the UI connection
            // details.
            final int servicePort = app.getPeerController().getPeerLayer().getLocation().getPort();
            StringBuilder sb = new StringBuilder();
            sb.append("Address=").append(address).append("\n");
            sb.append("Port=").append(servicePort).append("\n");
            sb.append("UI Port=").append(uiPort).append("\n");
            sb.append("HTTP Port=").append(httpPort);
            result.setResult(sb.toString());
        }
    }
}
