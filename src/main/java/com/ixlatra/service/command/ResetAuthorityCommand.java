/*
 * Resets the peer's authority address; it takes no arguments and sets no result.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class ResetAuthorityCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        app.getPeer().resetAuthorityAddress();
    }

}
