package com.ixlatra.common.command;

import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Locale;

import org.apache.logging.log4j.Level;

/**
 * Sets the log level for both the backup and scan stats loggers at once.
 */
public class ShowStatsCommand extends ACommonCommand {
    private static final Logger log = LoggerFactory.getLogger(ShowStatsCommand.class);

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        // With no argument the level is TRACE. Any argument count other than exactly one also
        // leaves it at TRACE.
        Level level = Level.TRACE;
        if (args.length == 1) {
            // Level.toLevel falls back to DEBUG for names it does not recognise, so a typo does
            // not throw.
            level = Level.toLevel(args[0].trim().toUpperCase(Locale.ROOT));
        }

        C42LoggerConfig.setLevel(BackupStats.class, level);
        C42LoggerConfig.setLevel(ScanStats.class, level);

        log.info("Set backup and scan stats to level={}", level);
    }
}
