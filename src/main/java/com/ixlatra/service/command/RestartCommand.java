/*
 * Logs the request and restarts the app; arguments are ignored.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class RestartCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(RestartCommand.class);

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        log.info("Restarting via service command");
        app.restart();
    }
}
