package com.renrilin.logging.example;

import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import org.apache.logging.log4j.Level;

/**
 * This example demonstrates setting custom levels at runtime. All other logging levels will use the defaults.
 */
public class LoggingExampleCustomLevels {

    private static final Logger log = LoggerFactory.getLogger(LoggingExampleCustomLevels.class);

    private void doWork() {
        beforeUsed();
        afterUsed();
        // Dumped last so the config shows both ERROR overrides set by the two calls above.
        C42LoggerConfig.dumpLoggerConfig(log);
        log.info("EOF");
    }

    /**
     * Sets a custom level for a name before loggers are used. This demonstrates how to change the default.
     */
    void beforeUsed() {
        // Set before the first getLogger for this name, so the logger is created with ERROR
        // already in effect.
        C42LoggerConfig.setLevel("com.renrilin.before", Level.ERROR);

        String loggerName = "com.renrilin.before";
        Logger log = LoggerFactory.getLogger(loggerName);

        log.error(loggerName);
        log.info(loggerName); // will not print
        log.debug(loggerName); // will not print

        // test child loggers of the name also
        String loggerName1 = loggerName + ".used.child.component";
        Logger log1 = LoggerFactory.getLogger(loggerName1);

        // Descendants of the configured name take its ERROR level, so only the error call is
        // expected to appear.
        log1.error(loggerName1);
        log1.info(loggerName1); // will not print
        log1.debug(loggerName1); // will not print

    }

    /**
     * Sets a custom level for a name after a logger (with the same name) has already been used.
     */
    void afterUsed() {
        String loggerName = "com.renrilin.after";
        Logger log = LoggerFactory.getLogger(loggerName);
        log.info("afterUsed() initial use");

        // Changed after this name's logger already logged at INFO, so that earlier message printed
        // under the old level.
        C42LoggerConfig.setLevel("com.renrilin.after", Level.ERROR);

        // fetch the logger again after the level change
        String loggerName1 = "com.renrilin.after";
        Logger log1 = LoggerFactory.getLogger(loggerName1);

        log1.error(loggerName1);
        log1.info(loggerName1); // will not print
        log1.debug(loggerName1); // will not print

        // test child loggers of the name also
        String loggerName2 = loggerName1 + ".used.child.component";
        Logger log2 = LoggerFactory.getLogger(loggerName2);

        log2.error(loggerName2);
        log2.info(loggerName2); // will not print
        log2.debug(loggerName2); // will not print

    }

    public static void main(String[] args) {
        LoggingExampleCustomLevels foo = new LoggingExampleCustomLevels();
        foo.doWork();

    }

}
