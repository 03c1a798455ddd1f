/*
 * Acts as a periodic system check that decides when the user migration backup should run. The
 * check interval comes from a system property in minutes, with 60 as the default. Each check skips
 * disabled services. Otherwise it starts a backup when more than the service's frequency, in days,
 * has passed since the last successful backup.
 */
package com.ixlatra.service.migration;

import com.ixlatra.common.IMigrationService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

public class MigrationScheduler implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(MigrationScheduler.class);

    public enum Config {
        /**
         * The number of minutes between user migration job checks
         */
        Delay("c42.user.migration.delay", 1 * 60); // 1 hour;

        private final String name;
        private final int defaultValue;

        private Config(String name, int defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        public int getValue() {
            // The system property, when set, overrides the default. The value is still treated as
            // minutes.
            return SystemProperties.getOptionalInt(this.name, this.defaultValue);
        }

        public String getName() {
            return name;
        }

        public int getDefaultValue() {
            return defaultValue;
        }
    }

    private IMigrationService migrationService;

    public MigrationScheduler(IMigrationService service) {
        this.migrationService = service;
    }

    @Override
    public long getDelay() {
        // minutes to milliseconds
        return Config.Delay.getValue() * 60000L;
    }

    @Override
    public boolean performCheck() {
        log.debug("Checking if the user migration job needs to run");

        // Returns false without checking anything else when the service is disabled.
        if (!migrationService.isEnabled()) {
            log.debug("Skipping user migration job; this is a Windows only feature.");
            return false;
        }

        long now = Time.getNowInMillis();
        // frequency is in days
        long interval = migrationService.getFrequency() * 86400000L;
        long lastBackup = migrationService.getLastSuccessfulBackup();
        log.debug("User migration job scheduled to run every {}ms, last run {}, now {}", interval, lastBackup, now);

        // The comparison uses a fresh call rather than lastBackup. With a 7-day frequency, a last
        // backup 8 days ago starts a backup, while one 6 days ago does not.
        if ((now - interval) > migrationService.getLastSuccessfulBackup()) {
            log.debug("User migration job scheduled to run");
            migrationService.backup();
        }

        return true;
    }
}
