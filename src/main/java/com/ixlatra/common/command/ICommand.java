/*
 * The command contract: init receives the app, and execute reports into a CommandResult.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.IBackupApp;

public interface ICommand {

    public void init(IBackupApp backupApp);

    public void execute(CommandResult result, String... args) throws Exception;

}
