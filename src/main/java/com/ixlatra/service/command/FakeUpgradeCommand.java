/*
 * Runs an UpgradeFaker against the service app, ignoring the parameters and leaving the result
 * untouched.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.upgrade.UpgradeFaker;

public class FakeUpgradeCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... params) throws Exception {
        new UpgradeFaker(app).run();
    }

}
