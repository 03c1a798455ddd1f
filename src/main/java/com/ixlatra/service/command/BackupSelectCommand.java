/*
 * Service command that raises the backup selector's logging to TRACE and then wakes the selector
 * with the service-command wakeup code; the TRACE level stays set after the command returns.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.selector.BackupSelector;
import com.renrilin.logging.C42LoggerConfig;

import org.apache.logging.log4j.Level;

public class BackupSelectCommand extends AServiceCommand {

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        C42LoggerConfig.setLevel(BackupSelector.class, Level.TRACE);
        app.getBackupController().wakeupSelector(WakeupCode.ServiceCommand);
    }

}
