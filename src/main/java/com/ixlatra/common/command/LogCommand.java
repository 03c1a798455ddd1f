package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Locale;

import org.apache.logging.log4j.Level;

public class LogCommand extends ACommonCommand {
    private static final Logger log = LoggerFactory.getLogger(LogCommand.class);

    /**
     * Handles commands that start with 'log' with the following patterns:
     *
     * <pre>
     * log
     *   Returns the root level.
     *
     * log [level]
     *   Sets the root level.
     *
     * log [name]
     *   Returns the level for the given logger name.
     *
     * log [name] [level]
     *   Sets the level for the given logger name.
     * </pre>
     */
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Any successful path falls through to dump the logger configuration; the usage error path
        // returns early and skips it.
        if (args.length == 0) {
            // log
            Level rootLevel = C42LoggerConfig.getRootLevel();
            log.info("Root log level: {}", rootLevel);
            result.setResult(rootLevel.toString());
        } else if (args.length == 1) {
            // log someLevel
            handleSingleParameter(args[0], result);
        } else if (args.length == 2) {
            // log someLoggerName someLevel
            handleTwoParameters(args[0], args[1], result);
        } else {
            // args goes in as placeholder parameters; the message has no {} so the values may not
            // appear in the log.
            log.warn("Failed to interpret user-provided args", (Object[]) args);
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        // This may have touched the internals of logging (or not), so dump the current config for debug info
        C42LoggerConfig.dumpLoggerConfig(log);
    }

    /**
     * A single word is read as a level if it names one, otherwise as a logger name, so a logger
     * named like a level cannot be queried this way.
     */
    private void handleSingleParameter(final String src, final CommandResult result) {
        // If it looks like a level request, treat it as a level request and try _not_ to crash if something unexpected comes in
        String source = src.trim();
        // The null default makes an unknown word yield null instead of a fallback level.
        Level level = Level.toLevel(source.toUpperCase(Locale.ROOT), null);
        if (level == null) {
            // it's not a Level, so it must be a name
            String loggerName = source;
            Level loggerLevel = C42LoggerConfig.getLevel(loggerName);
            log.info("Logger name/level: {}/{}", loggerName, loggerLevel);
            result.setResult(loggerName + " " + loggerLevel);
        } else {
            // it's a Level, so set the root level
            C42LoggerConfig.setRootLevel(level);
            log.info("Updated the root logger level to {}", level);
            result.setResult("root " + level.toString());
        }
    }

    private void handleTwoParameters(final String name, final String level, final CommandResult result) {
        String loggerName = name.trim();
        // An unrecognised level here falls back to log4j's default, DEBUG, rather than failing.
        Level loggerLevel = Level.toLevel(level.trim().toUpperCase(Locale.ROOT));
        C42LoggerConfig.setLevel(loggerName, loggerLevel);
        log.info("Set a new log level for name/level: {}/{}", loggerName, loggerLevel);
        result.setResult(loggerName + " " + loggerLevel);
    }
}
