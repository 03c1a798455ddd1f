/*
 * Asks PatchManager to run a patch and stops the service only when it reports that a patch ran.
 * Otherwise the service keeps running, and the result is left unset either way.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.CPService;
import com.ixlatra.service.upgrade.PatchManager;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class UpgradeCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(UpgradeCommand.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        final boolean ran = PatchManager.run(this.app, false, true);
        // No exit if we didn't run
        if (ran) {
            log.info("Stopping to run a patch.");
            CPService.stop();
        }
    }
}
