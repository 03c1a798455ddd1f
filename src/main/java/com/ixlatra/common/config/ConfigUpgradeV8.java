/*
 * Upgrade step that adds one Windows-only, non-hidden system exclude for swapfile.sys, logging the
 * config's log id before and after.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;

import java.util.EnumSet;

public class ConfigUpgradeV8 extends AConfigUpgrade {

    private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV8.class);

    public ConfigUpgradeV8(ServiceConfig sc) {
        super(sc);
    }

    public void run() {
        log.info("Applying {} to {}", this, sc.getLogId());
        // Because of the leading slash, swapfile.sys must follow a directory separator to match.
        addSystemExclude(".*/swapfile.sys", false, EnumSet.of(Os.Windows));
        log.info("Done applying {} to {}", this, sc.getLogId());
    }

    public String toString() {
        return ConfigUpgradeV8.class.getName();
    }
}
