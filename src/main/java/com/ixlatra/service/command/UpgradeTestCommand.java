/*
 * Reports whether the test-upgrade marker file exists. Both outcomes are returned as result text
 * rather than as an error; on failure the message includes the absolute path that was checked.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.upgrade.PatchManager;

import java.io.File;

public class UpgradeTestCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        final File testUpgradeFile = new File(PatchManager.TEST_UPGRADE_FILENAME);
        if (testUpgradeFile.exists()) {
            result.setResult("Test Upgrade was Successful.");
        } else {
            result.setResult("Test Upgrade failed, Could not find = " + testUpgradeFile.getAbsolutePath());
        }
    }
}
