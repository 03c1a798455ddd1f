/*
 * Config component holding service-side backup settings: file-log handlers, bandwidth and TCP
 * options, network pattern lists, email and Twitter alert timings, run windows, hidden-file
 * patterns, backup status, a battery floor and a nested BackupConfig. Each public item is bound to
 * a key by @ConfigId, and the pattern lists, log handlers and run windows are given XML
 * transformers. addSystemExclude and addSystemExcludes write into backup.systemExcludes and, when
 * asked, into hiddenFiles as well. The nested Events types carry no members, so their class alone
 * tells one modification event from another.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.RunWindowConfigItem;
import com.renrilin.backup.config.RunWindowXmlTransformer;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.FileHandlerConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.logging.file.FileHandlerParamsXmlTransformer;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.utils.Weekday;
import com.renrilin.xml.annotation.XmlTransformer;

public final class ServiceBackupConfig implements IConfigComponent {

    private static final long serialVersionUID = 3755467062557108361L;

    /**
     * File names that the two log handlers below place under the relative log/ directory.
     */
    public static final String BACKUP_FILES_LOG_NAME = "backup_files.log";
    public static final String RESTORE_FILES_LOG_NAME = "restore_files.log";

    /**
     * The size argument works out to 25 * 1024 * 1024 = 26214400.
     */
    @ConfigId("backupFilesLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem backupFilesLog = new FileHandlerConfigItem("log/" + BACKUP_FILES_LOG_NAME, 25 * 1024 * 1024,
            2, true);

    /**
     * 1024 * 1024 * 1024 is evaluated in int and gives 1073741824. Doubling it would pass
     * Integer.MAX_VALUE and wrap negative, so raising it further needs long arithmetic.
     */
    @ConfigId("restoreFilesLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem restoreFilesLog =
            new FileHandlerConfigItem("log/" + RESTORE_FILES_LOG_NAME, 1024 * 1024 * 1024, 1, false);

    // bandwidth throttle rates
    @ConfigId("highBandwidthRate")
    public ConfigItem<Float> highBandwidthRate = new ConfigItem<Float>(0.0f);

    @ConfigId("lowBandwidthRate")
    public ConfigItem<Float> lowBandwidthRate = new ConfigItem<Float>(0.0f);

    // LAN bandwidth throttle rates
    @ConfigId("lanHighBandwidthRate")
    public ConfigItem<Float> lanHighBandwidthRate = new ConfigItem<Float>(0.0f);

    @ConfigId("lanLowBandwidthRate")
    public ConfigItem<Float> lanLowBandwidthRate = new ConfigItem<Float>(0.0f);

    /**
     * Pattern lists start empty and are read and written as XML through PatternListXmlTransformer.
     */
    @ConfigId("wanNetworks")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem wanNetworks = new PatternListConfigItem();

    @ConfigId("lanNetworks")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem lanNetworks = new PatternListConfigItem();

    /**
     * The two deprecated string traffic classes are still kept and printed by toString. The
     * integer wan and lan items below hold their values as numbers.
     */
    @ConfigId("tcpTrafficClass")
    @Deprecated
    public ConfigItem<String> tcpTrafficClass = new ConfigItem<String>("NORMAL");

    @ConfigId("siteLocalTcpTrafficClass")
    @Deprecated
    public ConfigItem<String> siteLocalTcpTrafficClass = new ConfigItem<String>("NORMAL");

    @ConfigId("wanTcpTrafficClass")
    public ConfigItem<Integer> wanTcpTrafficClass = new ConfigItem<Integer>(0x02);

    @ConfigId("lanTcpTrafficClass")
    public ConfigItem<Integer> lanTcpTrafficClass = new ConfigItem<Integer>(0x00);

    @ConfigId("tcpNoDelay")
    public ConfigItem<Boolean> tcpNoDelay = new ConfigItem<Boolean>(true);

    /**
     * Stored by name through NotifyDeliveryTimeConfigItem, whose get falls back to ANY on
     * unreadable text.
     */
    @ConfigId("notifyDeliveryTime")
    public NotifyDeliveryTimeConfigItem<String> notifyDeliveryTime =
            new NotifyDeliveryTimeConfigItem<String>(CPConstant.NotifyDeliveryTime.ANY);

    // email warning settings
    @ConfigId("warningEmailEnabled")
    public ConfigItem<Boolean> warningEmailEnabled = new ConfigItem<Boolean>(false);

    /**
     * 3 * 24 * 60 = 4320 minutes, or three days. The severe threshold below is 5 * 24 * 60 = 7200
     * minutes, or five days.
     */
    @ConfigId("minutesUntilWarning")
    public ConfigItem<Integer> minutesUntilWarning = new ConfigItem<Integer>(3 * 24 * 60);

    // email severe settings
    @ConfigId("severeEmailEnabled")
    public ConfigItem<Boolean> severeEmailEnabled = new ConfigItem<Boolean>(false);

    @ConfigId("minutesUntilSevere")
    public ConfigItem<Integer> minutesUntilSevere = new ConfigItem<Integer>(5 * 24 * 60);

    // backup status email settings
    @ConfigId("backupStatusEmailEnabled")
    public ConfigItem<Boolean> backupStatusEmailEnabled = new ConfigItem<Boolean>(false);

    /**
     * 7 * 24 * 60 = 10080 minutes, a weekly interval.
     */
    @ConfigId("backupStatusEmailFreqInMinutes")
    public ConfigItem<Integer> backupStatusEmailFreqInMinutes = new ConfigItem<Integer>(7 * 24 * 60);

    // twitter warning settings
    @ConfigId("warningTwitterEnabled")
    public ConfigItem<Boolean> warningTwitterEnabled = new ConfigItem<Boolean>(false);

    /**
     * The Twitter thresholds reuse the email defaults: 4320 minutes for warning and 7200 for
     * severe.
     */
    @ConfigId("warningTwitterAfterMinutes")
    public ConfigItem<Integer> warningTwitterAfterMinutes = new ConfigItem<Integer>(3 * 24 * 60);

    // twitter severe settings
    @ConfigId("severeTwitterEnabled")
    public ConfigItem<Boolean> severeTwitterEnabled = new ConfigItem<Boolean>(false);

    @ConfigId("severeTwitterAfterMinutes")
    public ConfigItem<Integer> severeTwitterAfterMinutes = new ConfigItem<Integer>(5 * 24 * 60);

    // twitter backup status settings
    @ConfigId("backupStatusTwitterEnabled")
    public ConfigItem<Boolean> backupStatusTwitterEnabled = new ConfigItem<Boolean>(false);

    /**
     * 60 * 24 = 1440 minutes, a daily interval, which is shorter than the weekly email default.
     */
    @ConfigId("backupStatusTwitterFreqInMinutes")
    public ConfigItem<Integer> backupStatusTwitterFreqInMinutes = new ConfigItem<Integer>(60 * 24);

    @ConfigId("twitterStatusUpdateOptIn")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> twitterStatusUpdateOptIn = new ConfigItem<Boolean>(false);

    @ConfigId("twitterFollowersOptIn")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> twitterFollowersOptIn = new ConfigItem<Boolean>(false);

    /**
     * Deprecated, with the same 01:00 to 06:00, Weekday.ALL default as inboundRunWindow. Only the
     * inbound window is printed by toString.
     */
    @Deprecated
    @ConfigId("backupRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem backupRunWindow = new RunWindowConfigItem(true, "01:00", "06:00", Weekday.ALL);

    @ConfigId("inboundRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem inboundRunWindow = new RunWindowConfigItem(true, "01:00", "06:00", Weekday.ALL);

    /**
     * Within this class, a pattern reaches this list only through addSystemExclude or
     * addSystemExcludes with hidden set to true.
     */
    @ConfigId("hiddenFiles")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem hiddenFiles = new PatternListConfigItem();

    /**
     * Kept as the name of a CPRule.BackupStatus through BackupStatusConfigItem, starting at SAFE.
     */
    @ConfigId("backupStatus")
    @ConfigIgnoreDefaults
    public BackupStatusConfigItem<String> backupStatus = new BackupStatusConfigItem<String>(CPRule.BackupStatus.SAFE);

    @ConfigId("disableDataPassword")
    @Deprecated
    public ConfigItem<Boolean> disableDataPassword = new ConfigItem<Boolean>(false);

    @ConfigId("networkInterfacesExcluded")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem networkInterfacesExcluded = new PatternListConfigItem();

    @ConfigId("wirelessNetworksExcluded")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem wirelessNetworksExcluded = new PatternListConfigItem();

    @ConfigId("minimumBatteryPercent")
    public ConfigItem<Integer> minimumBatteryPercent = new ConfigItem<Integer>(20);

    /**
     * Nested BackupConfig under the key backupConfig; its systemExcludes list is what the two
     * helper methods below extend.
     */
    @ConfigId("backupConfig")
    public BackupConfig backup = new BackupConfig();

    /**
     * Convenience method to add a system exclude and optionally hide it.
     * 
     * @param regex
     *            pattern to exclude.
     * @param hidden
     *            whether or not the pattern should be hidden from users.
     */
    public void addSystemExclude(String regex, boolean hidden) {
        // The exclude is always added first, whatever the value of hidden.
        backup.systemExcludes.addPattern(regex);
        if (hidden) {
            // With hidden set to true, the same regex also goes into hiddenFiles, so a hidden
            // pattern sits in both lists.
            hiddenFiles.addPattern(regex);
        }
    }

    /**
     * Convenience method to add system excludes.
     */
    public void addSystemExcludes(IPatternList patterns, boolean hidden) {
        // Same pairing as addSystemExclude, but for a whole IPatternList at once.
        backup.systemExcludes.addPatterns(patterns);
        if (hidden) {
            hiddenFiles.addPatterns(patterns);
        }
    }

    /**
     * Each nested class is an empty subclass of AConfigItemModifiedEvent, so its type is all that
     * sets it apart from the others.
     */
    public interface Events {
        public static class BackupAlertSettingModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class BandwidthRateModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class InboundRunWindowModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class NetworkExcludeModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class BatteryPercentModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /**
     * Builds a one-line summary by appending each item's own toString. Some fields are left out,
     * among them wanNetworks, lanNetworks, the integer wan and lan traffic classes,
     * backupRunWindow, the two network exclude lists and minimumBatteryPercent. A new field
     * appears in the output only once it is appended here.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ServiceBackupConfig[");
        b.append("backupFilesLog=").append(backupFilesLog);
        b.append(", restoreFilesLog=").append(restoreFilesLog);
        b.append(", highBandwidthRate=").append(highBandwidthRate);
        b.append(", lowBandwidthRate=").append(lowBandwidthRate);
        b.append(", lanHighBandwidthRate=").append(lanHighBandwidthRate);
        b.append(", lanLowBandwidthRate=").append(lanLowBandwidthRate);
        b.append(", siteLocalTcpTrafficClass=").append(siteLocalTcpTrafficClass);
        b.append(", tcpTrafficClass=").append(tcpTrafficClass);
        b.append(", tcpNoDelay=").append(tcpNoDelay);
        b.append(", notifyDeliveryTime=").append(notifyDeliveryTime);
        b.append(", warningEmailEnabled=").append(warningEmailEnabled);
        b.append(", minutesUntilWarning=").append(minutesUntilWarning);
        b.append(", severeEmailEnabled=").append(severeEmailEnabled);
        b.append(", minutesUntilSevere=").append(minutesUntilSevere);
        b.append(", backupStatusEmailEnabled=").append(backupStatusEmailEnabled);
        b.append(", backupStatusEmailFreqInMinutes=").append(backupStatusEmailFreqInMinutes);
        b.append(", warningTwitterEnabled=").append(warningTwitterEnabled);
        b.append(", warningTwitterAfterMinutes=").append(warningTwitterAfterMinutes);
        b.append(", severeTwitterEnabled=").append(severeTwitterEnabled);
        b.append(", severeTwitterAfterMinutes=").append(severeTwitterAfterMinutes);
        b.append(", backupStatusTwitterEnabled=").append(backupStatusTwitterEnabled);
        b.append(", backupStatusTwitterFreqInMinutes=").append(backupStatusTwitterFreqInMinutes);
        b.append(", twitterStatusUpdateOptIn=").append(twitterStatusUpdateOptIn);
        b.append(", twitterFollowersOptIn=").append(twitterFollowersOptIn);
        b.append(", inboundRunWindow=").append(inboundRunWindow);
        b.append(", hiddenFiles=").append(hiddenFiles);
        b.append(", backupStatus=").append(backupStatus);
        b.append(", disableDataPassword=").append(disableDataPassword);
        b.append(", backup=").append(backup);
        b.append("]");
        return b.toString();
    }
}
