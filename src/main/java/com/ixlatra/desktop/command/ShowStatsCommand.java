/*
 * Raises the log level of the BackupStats and ScanStats loggers so their statistics get written.
 * The level is TRACE unless a single argument names another level.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Locale;

import org.apache.logging.log4j.Level;

/**
 * This class sets the log level for the BackupStats and ScanStats.
 */
public class ShowStatsCommand implements IDesktopCommand {
    private static final Logger log = LoggerFactory.getLogger(ShowStatsCommand.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        //Make sure that stats is turned on.
        Level level = Level.TRACE;
        if (args.length == 1) {
            // The name is trimmed and upper-cased with Locale.ROOT, so "debug " becomes DEBUG.
            // Log4j's toLevel(String) returns DEBUG for an unrecognised name, and any other
            // argument count keeps TRACE.
            level = Level.toLevel(args[0].trim().toUpperCase(Locale.ROOT));
        }
        C42LoggerConfig.setLevel(BackupStats.class, level);
        C42LoggerConfig.setLevel(ScanStats.class, level);
        log.info("Set backup and scan stats to level={}", level);
    }

    @Override
    public void init(IBackupApp app) {
        // do nothing
    }

}
