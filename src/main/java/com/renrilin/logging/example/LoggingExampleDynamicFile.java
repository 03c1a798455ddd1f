/*
 * Logs at several levels before and after switching logging to a file at runtime, so the output of
 * the two phases can be compared, then dumps the resulting logger configuration.
 */
package com.renrilin.logging.example;

import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class LoggingExampleDynamicFile {

    private static final Logger log = LoggerFactory.getLogger(LoggingExampleDynamicFile.class);

    private void doWork() {
        log.error("default error");
        log.info("default info");
        log.debug("default debug");

        // Calls after this point show which levels reach output once the file is active; trace is
        // logged only in this second phase.
        C42LoggerConfig.activateC42LogFile("../foo.out");

        log.error("post-activateC42LogFile error");
        log.info("post-activateC42LogFile info");
        log.debug("post-activateC42LogFile debug");
        log.trace("post-activateC42LogFile trace");

        C42LoggerConfig.dumpLoggerConfig(log);
        log.info("EOF");
    }

    public static void main(String[] args) {
        LoggingExampleDynamicFile foo = new LoggingExampleDynamicFile();
        foo.doWork();

    }

}
