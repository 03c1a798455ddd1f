/*
 * Runs the peer's CPC safety check; arguments are ignored.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class SafetyConnectCheckCommand extends AServiceCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        app.getPeer().getCpcSafetyCheck().performCheck();
    }
}
