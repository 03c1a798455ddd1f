/*
 * Overrides the inherited execute so that it logs the exit and calls CPService.stop. It sets no
 * value on the result.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Shutdown the service completely.
 */
public class ShutdownCommand extends com.ixlatra.common.command.ShutdownCommand {
	private static final Logger log = LoggerFactory.getLogger(ShutdownCommand.class);

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		log.info("Exiting via service command");
		CPService.stop();
	}
}
