/*
 * Logs one message at each of error, info and debug through a logger named after the class. It
 * then dumps the logger configuration and writes a closing line.
 */
package com.renrilin.logging.example;

import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * This example demonstrates initial usage at bootstrap.
 */
public class LoggingExampleBootstrap {

    private static final Logger log = LoggerFactory.getLogger(LoggingExampleBootstrap.class);

    private void doWork() {
        log.error("default error");
        log.info("default info");
        log.debug("default debug");

        // Runs after the three level calls, so their output comes before the configuration dump.
        C42LoggerConfig.dumpLoggerConfig(log);
        log.info("EOF");
    }

    public static void main(String[] args) {
        LoggingExampleBootstrap foo = new LoggingExampleBootstrap();
        foo.doWork();

    }

}
