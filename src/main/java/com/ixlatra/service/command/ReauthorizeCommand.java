/*
 * Asks the command UI to close, then starts reauthorization through Authorizer.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.Authorizer;

public class ReauthorizeCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        result.setCloseCommandUI(true); // default is to close

        Authorizer.reauthorize();
    }
}
