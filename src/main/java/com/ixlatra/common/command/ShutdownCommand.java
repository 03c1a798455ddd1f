package com.ixlatra.common.command;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Ends the running program; the JVM's shutdown hooks do the cleanup.
 */
public class ShutdownCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(ShutdownCommand.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        log.info("Exiting via command");
        System.exit(0);
    }
}
