/*
 * Upgrade step that adds two non-hidden system exclude patterns limited to Windows. It logs before
 * and after the change, naming the upgrade by its class name and the config by its log id.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;

import java.util.EnumSet;

public class ConfigUpgradeV7 extends AConfigUpgrade {

    private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV7.class);

    public ConfigUpgradeV7(ServiceConfig sc) {
        super(sc);
    }

    public void run() {
        log.info("Applying {} to {}", this, sc.getLogId());
        // exclude Windows *.tmp files and directories
        addSystemExclude(".*\\.tmp", false, EnumSet.of(Os.Windows));
        // The second pattern reaches entries beneath a directory whose name ends in .tmp, which
        // the first pattern's form does not cover.
        addSystemExclude(".*\\.tmp/.*", false, EnumSet.of(Os.Windows));
        log.info("Done applying {} to {}", this, sc.getLogId());
    }

    /**
     * Returns the fully qualified class name, and this is what the two log lines in run print for
     * the upgrade.
     */
    public String toString() {
        return ConfigUpgradeV7.class.getName();
    }
}
