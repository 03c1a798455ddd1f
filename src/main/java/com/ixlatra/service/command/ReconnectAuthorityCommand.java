/*
 * Asks the command UI to close, then has the app reconnect to its authority.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class ReconnectAuthorityCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        result.setCloseCommandUI(true); // default is to close

        app.reconnectAuthority();
    }

}
