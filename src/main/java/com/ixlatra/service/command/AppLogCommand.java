/*
 * Service command that asks the service to write its application log; arguments and the result are
 * ignored.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class AppLogCommand extends AServiceCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        app.writeAppLog();
    }

}
