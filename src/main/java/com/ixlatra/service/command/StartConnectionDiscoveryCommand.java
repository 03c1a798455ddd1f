package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * This command is used to force the connection discovery client to start.
 */
public class StartConnectionDiscoveryCommand extends AServiceCommand {
    /**
     * Runs regardless of the current discovery state.
     */
    private static final Logger log = LoggerFactory.getLogger(StartConnectionDiscoveryCommand.class);

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		// The result is left untouched; the command reports nothing back.
		log.info("Force start connection discovery client");
		this.app.getPeer().forceStartConnectionDiscovery();
	}
}
