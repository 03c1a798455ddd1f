package com.ixlatra.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Simple shim class for the service wrapper; delegates to CPService.
 */
public class CrashPlanService {

    /**
     * This is the entry point the service wrapper uses; both methods hand off to CPService.
     */
    private static final Logger log = LoggerFactory.getLogger(CrashPlanService.class);

    public static void stop() {
        log.info("CrashPlanService wrapper stop() called");

        // Call the real stop
        CPService.stop();
    }

    public static void main(String[] args) {
        log.info("CrashPlanService wrapper main() called");

        CPService.main(args);
    }
}
