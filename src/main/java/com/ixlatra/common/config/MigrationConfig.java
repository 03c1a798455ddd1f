/*
 * Config component that groups the migration settings, each a public item bound to its key by
 * @ConfigId. The defaults are: disabled, a 7-day frequency, no last backup time, empty argument
 * strings, and the USMT tool type kept as its enum name. toString prints the fields in declaration
 * order.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.MigrationToolType;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.google.common.annotations.VisibleForTesting;

public class MigrationConfig implements IConfigComponent {

    private static final long serialVersionUID = -3004608263202887280L;

    /**
     * Public so that tests can compare against the default migration frequency.
     */
    @VisibleForTesting
    public static final int DEFAULT_FREQUENCY_DAYS = 7;

    /*
     * Enable the moving of settings and files. (ie. run user state migration)
     */
    @ConfigId("migrationEnabled")
    public ConfigItem<Boolean> migrationEnabled = new ConfigItem<Boolean>(false);

    /*
     * Migration frequency in days.
     */
    @ConfigId("migrationFrequency")
    public ConfigItem<Integer> migrationFrequency = new ConfigItem<Integer>(DEFAULT_FREQUENCY_DAYS);

    /*
     * The last time a backup was performed by migration.
     */
    @ConfigId("migrationLastBackupMs")
    public ConfigItem<Long> migrationLastBackupMs = new ConfigItem<Long>();

    /**
     * Both argument strings default to empty text rather than to an item built without a value.
     */
    @ConfigId("migrationCmdLineArgsLoadState")
    public ConfigItem<String> migrationCmdLineArgsLoadState = new ConfigItem<String>("");

    @ConfigId("migrationCmdLineArgsScanState")
    public ConfigItem<String> migrationCmdLineArgsScanState = new ConfigItem<String>("");

    /**
     * Stored through MigrationToolTypeConfigItem so that getType and isUSMT can read it; the
     * constructor writes USMT's constant name.
     */
    @ConfigId("migrationToolType")
    public MigrationToolTypeConfigItem<String> migrationToolType = new MigrationToolTypeConfigItem<>(MigrationToolType.USMT);

    public MigrationConfig() {
    }

    /**
     * Each item is appended through its own toString, so the output shows whatever each item's
     * form of its value is.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MigrationConfig[");
        sb.append("migrationEnabled=").append(migrationEnabled);
        sb.append(", migrationFrequency=").append(migrationFrequency);
        sb.append(", migrationLastBackupMs=").append(migrationLastBackupMs);
        sb.append(", migrationCmdLineArgsLoadState=").append(migrationCmdLineArgsLoadState);
        sb.append(", migrationCmdLineArgsScanState=").append(migrationCmdLineArgsScanState);
        sb.append(", migrationToolType=").append(migrationToolType);
        sb.append("]");
        return sb.toString();
    }
}
