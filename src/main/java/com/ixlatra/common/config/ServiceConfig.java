/*
 * Holds the service-wide settings tree (peer, backup, UI, social and migration sections plus
 * top-level items) and manages its lifecycle around XML persistence. Loading runs through
 * AppConfig, after which fromXmlPost upgrades older config versions step by step and load() fixes
 * up cache, manifest and exclude paths before saving again. applyConfig merges incoming XML while
 * keeping a usable authority location and naming unnamed backup sets. A static upgrade tool shared
 * by every instance must be installed through init() before any upgrade step can run, and XML
 * written to logs or returned by toString has password values masked.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.OrgType;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigMap;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.net.HostAndPortUtil;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.os.win.process.WindowsPriorityClass;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.Utf8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class ServiceConfig extends AppConfig {
    private static final long serialVersionUID = 268806888902039370L;
    /**
     * Every message from this logger is prefixed with the class tag so service config entries can
     * be picked out of the shared log.
     */
    private static final Logger log = LoggerFactory.getLogger(ServiceConfig.class, "ServiceConfig:: ");
    public static final String SERVICE_LOG_NAME = "service.log";
    public static final String HISTORY_LOG_NAME = "history.log";
    public static final String DEFAULT_LOG = SERVICE_LOG_NAME + ".0";

    public static final String CONFIG_ID = "service";

    public static final long VERSION = 8;
    /**
     * Starts at the current VERSION, so a freshly built instance needs no upgrade; getVersion and
     * setVersion read and write this field, and upgrade() compares it against VERSION.
     */
    private long version = VERSION;

    @Deprecated
    @ConfigId("configDate")
    public ConfigItem<Date> configDate = new ConfigItem<Date>();

    /**
     * Millisecond form of the config date; upgrade(), load() and the increment methods change only
     * this item, and configDate is written alongside it only by incrementConfigDateToNow.
     */
    @ConfigId("configDateMs")
    public ConfigItem<Long> configDateMs = new ConfigItem<Long>();

    @ConfigId("installVersion")
    @ConfigClientOnly
    public ConfigItem<Long> installVersion = new ConfigItem<Long>();

    @ConfigId("serviceErrorInterval")
    public ConfigItem<Long> serviceErrorInterval = new ConfigItem<Long>(Time.HOUR);

    @ConfigId("userIdleDelay")
    public ConfigItem<Long> userIdleDelay = new ConfigItem<Long>(900000L);

    /**
     * If this is true it is a Channel Partner, otherwise it has never been set or they are not a Channel Partner.
     * Superseded by {@link OrgType}; a legacy true value is mapped to ENTERPRISE in {@link #fromXmlPostDefault()}.
     */
    @ConfigId("channelPartner")
    @ConfigIgnoreDefaults
    @Deprecated
    public ConfigItem<Boolean> channelPartner = new ConfigItem<Boolean>(false);

    /**
     * Defaults to CONSUMER; fromXmlPostDefault promotes it to ENTERPRISE when the legacy
     * channelPartner flag is true.
     */
    @ConfigId("orgType")
    @ConfigIgnoreDefaults
    public OrgTypeConfigItem<String> orgType = new OrgTypeConfigItem<String>(OrgType.CONSUMER);

    @ConfigId("systrayOnStartup")
    public ConfigItem<Boolean> systrayOnStartup = new ConfigItem<Boolean>(true);

    @ConfigId("location")
    @ConfigIgnoreDefaults
    public ConfigItem<String> location = new ConfigItem<String>(HostAndPortUtil.from("0.0.0.0", 4242));

    @ConfigId("helpNovice")
    public HelpNoviceConfigItem<String> helpNovice = new HelpNoviceConfigItem<String>();

    @ConfigId("licenseFile")
    @ConfigDev
    @ConfigIgnoreDefaults
    public ConfigItem<String> licenseFile = new ConfigItem<String>();

    @ConfigId("userHome")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> userHome = new ConfigItem<String>();

    @ConfigId("windowsPriorityClass")
    public WindowsPriorityClassConfigItem<String> windowsPriorityClass = new WindowsPriorityClassConfigItem<String>(
            WindowsPriorityClass.NORMAL);

    @ConfigId("windowsPriorityBoost")
    public ConfigItem<Boolean> windowsPriorityBoost = new ConfigItem<Boolean>(false);

    @ConfigId("macIOPriority")
    public MacIOPriorityConfigItem<String> macIOPriority = new MacIOPriorityConfigItem<String>(
            MacIOPriority.IOPOL_THROTTLE);

    @ConfigId("javaMemoryHeapMax")
    public ConfigItem<String> javaMemoryHeapMax = new ConfigItem<String>();

    @ConfigId("serviceUIConfig")
    public ServiceUIConfig serviceUI = new ServiceUIConfig();

    @ConfigId("servicePeerConfig")
    public ServicePeerConfig servicePeer = new ServicePeerConfig();

    @ConfigId("serviceBackupConfig")
    public ServiceBackupConfig serviceBackup = new ServiceBackupConfig();

    @ConfigId("socialNetworkConfig")
    public SocialNetworkConfig socialNetwork = new SocialNetworkConfig();

    @ConfigId("migrationConfig")
    public MigrationConfig migrationConfig = new MigrationConfig();

    /**
     * Non-null only when built with the Long constructor; upgrade() uses it to choose between
     * moving the config date to now and bumping it by one.
     */
    final private Long serverConfigId;
    /**
     * Shared by every ServiceConfig instance; while it is null, upgrade() treats any older version
     * as deferred and leaves it unchanged.
     */
    private static ConfigUpgradeToolInterface upgradeToolInterface = null;

    public static void init(ConfigUpgradeToolInterface upgradeToolInterface) {
        ServiceConfig.upgradeToolInterface = upgradeToolInterface;
    }

    public static ConfigUpgradeToolInterface getUpgradeToolInterface() {
        return upgradeToolInterface;
    }

    public ServiceConfig() {
        super((String) null);
        serverConfigId = null;
    }

    /**
     * The label passed to the superclass is "configId=" followed by the id, for example
     * "configId=42", or null when no id is given.
     */
    public ServiceConfig(final Long configId) {
        super(configId != null ? "configId=" + configId : null);
        this.serverConfigId = configId;
    }

    public ServiceConfig(File configXmlFile, String appBaseName) {
        super(configXmlFile, appBaseName, null);
        serverConfigId = null;
    }

    @Override
    public void fromXmlPost() {
        // Upgrade runs before the reorder so that sets added or changed by an upgrade step are
        // reordered as well.
        this.upgrade();
        // reorder backup sets when converted from XML
        this.serviceBackup.backup.backupSets.reorderBackupSets();
    }

    @Override
    public void toXmlPre() {
        // reorder backup sets before writing XML
        this.serviceBackup.backup.backupSets.reorderBackupSets();
    }

    /**
     * Upgrades an older config one version at a time: each if-block runs only when the version
     * equals its starting number and then sets the next number, so the blocks chain in order. For
     * example, a config at version 5 runs the V6, V7 and V8 steps and ends at 8. A version equal
     * to VERSION only clears the tool's deferred flag, a higher version is warned about and left
     * alone, and with no tool or a deferred tool nothing changes.
     */
    private void upgrade() {
        if (getVersion() == VERSION) {
            if (upgradeToolInterface != null) {
                upgradeToolInterface.setDeferred(false);
            }

            //everything's up to date
            return;
        } else if (getVersion() > VERSION) {
            String msg = "ServiceConfig version higher than it should be. " + getLogId();
            // The assertion fails only when assertions are enabled; otherwise the method just logs
            // the warning and returns.
            assert (false) : msg;
            log.warn(msg);
            return;
        } else if (upgradeToolInterface == null || upgradeToolInterface.isDeferred()) {
            // no upgrade tool or upgrade deferred; leave the config version as it is
            log.info("ServiceConfig deferred upgrade.");
            return;
        }

        /*
         * upgrades
         */
        if (getVersion() == 1) {
            new ConfigUpgradeV2BackupSets(this, upgradeToolInterface, this.serverConfigId).run();

            setVersion(2);
        }

        if (getVersion() == 2) {
            new ConfigUpgradeV3(this).run();
            setVersion(3);
        }

        if (getVersion() == 3) {
            new ConfigUpgradeV4(this).run();
            setVersion(4);
        }

        if (getVersion() == 4) {
            new ConfigUpgradeV5(this).run();
            setVersion(5);
        }

        if (getVersion() == 5) {
            new ConfigUpgradeV6(this).run();
            setVersion(6);
        }

        if (getVersion() == 6) {
            new ConfigUpgradeV7(this).run();
            setVersion(7);
        }

        if (getVersion() == 7) {
            new ConfigUpgradeV8(this).run();
            setVersion(8);
        }

        // Only reached after at least one upgrade step has run, so every upgraded config gets a
        // newer config date.
        if (serverConfigId != null) {
            // server-side config: move the config date to now
            incrementConfigDateToNow();
        } else {
            incrementConfigDate(1);
        }
    }

    @Override
    public void fromXmlPostDefault() {
        // Check for legacy channelPartner setting
        Boolean cp = this.channelPartner.getValue();
        // The null check comes first because unboxing a null Boolean in the condition would throw.
        if (cp != null && cp && this.orgType.isConsumer()) {
            log.info("Legacy check. channel partners are ENTERPRISE orgs");
            this.orgType.setValue(OrgType.ENTERPRISE.name());
        }
    }

    @Override
    public long getVersion() {
        return this.version;
    }

    @Override
    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public String getConfigId() {
        return CONFIG_ID;
    }

    public ILocation getLocation() {
        return new Location(this.location.getValue());
    }

    /**
     * Adds the amount to configDateMs, so 1000 with an increment of 1 becomes 1001, and then calls
     * markClean on the item; when the date is unset nothing changes, so a config that has never
     * received a date keeps none.
     */
    public void incrementConfigDate(int incrementAmount) {
        Long confDate = this.configDateMs.getValue();
        if (confDate != null) {
            configDateMs.setValue(new Long(confDate.longValue() + incrementAmount));
            configDateMs.markClean();
        }

    }

    /**
     * Sets both the deprecated Date item and the millisecond item from the same instant so that
     * they agree.
     */
    public void incrementConfigDateToNow() {
        Date now = new Date();
        configDate.setValue(now);
        configDateMs.setValue(now.getTime());
    }

    @Override
    public boolean load(final String appBaseName, final long currentVersion) throws Exception {
        // The flag returned by the superclass is passed back unchanged at the end of this method.
        boolean errorLoadingMyConfig = super.load(appBaseName, currentVersion);

        // Forcing the date to 0 applies only when loading failed and no date survived, so an
        // existing date is never overwritten here.
        if (errorLoadingMyConfig && this.configDateMs.getValue() == null) {
            // force fetch of core config data
            log.warn("ERROR LOADING MY CONFIG, SETTING CONFIG DATE TO GET CONFIG FROM SERVER!");
            this.configDateMs.setValue(0L);
        }

        // new install if and only if we do not have a lastKnownVersion
        final boolean newInstall = this.servicePeer.lastKnownVersion.getValue() == null;
        // Set only once, so the version that first installed the service is kept across later
        // loads.
        if (this.installVersion.getValue() == null) {
            log.info("  Setting installVersion to " + currentVersion);
            this.installVersion.setValue(currentVersion);
        }

        log.info("  Loading ServiceConfig, newInstall={}, configVersion={}, configDateMs={}, installVersion={}, currentVersion={}", newInstall, getVersion(), this.configDateMs, this.installVersion.getValue(), currentVersion);

        final String commonPath = SystemProperties.getOptional("c42.app.commonDataFolder");
        // Besides Mac and Windows, any OS counts here when the common data folder system property
        // has a value.
        final boolean macOrWin = SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Windows) || LangUtils.hasValue(commonPath);

        // cache, default="cache"
        String cachePath = this.serviceBackup.backup.cachePath.getValue();
        // The cache moves to the platform folder only on a new install that still has the default
        // "cache" path; in every case the path is made absolute, created and stored back, so later
        // readers always see an absolute path.
        if (newInstall && cachePath.equals("cache") && macOrWin) {
            cachePath = ClientCommonFolders.getCacheFolder(appBaseName, cachePath);
            log.info("  Configuring cache to " + cachePath);
        }
        final File cache = new File(cachePath).getAbsoluteFile();
        FileUtility.mkdirs(cache);
        this.serviceBackup.backup.cachePath.setValue(cache.getAbsolutePath());

        // manifest path
        String manifestPath = this.serviceBackup.backup.manifestPath.getValue();
        // Either legacy default, "backupArchives" or "manifest", is replaced on a new install by
        // the common data folder plus "/backupArchives".
        if (newInstall && macOrWin
            && (manifestPath.equals("backupArchives") || manifestPath.equals("manifest"))) {
            manifestPath = ClientCommonFolders.getCommonData(appBaseName) + "/backupArchives";
            log.info("  Configuring manifest to " + manifestPath);
        }
        final File manifest = new File(manifestPath).getAbsoluteFile();
        // The trailing "/" is kept in the stored value and also makes a manifest sitting directly
        // at /Volumes match the "/Volumes/" check below.
        final String absPath = manifest.getAbsolutePath() + "/";
        // don't create manifest folders on mounted Mac volumes outside the dev env
        if (!SystemProperties.isOs(Os.Macintosh) || !absPath.contains("/Volumes/")
            || SystemProperties.isDevEnv()) {
            FileUtility.mkdirs(manifest);
        }
        this.serviceBackup.backup.manifestPath.setValue(absPath);

        final ConfigMap<Long, BackupSetConfig> backupSets = this.serviceBackup.backup.backupSets;

        // set OS on each path set
        log.info("  OS = {}", SystemProperties.getOs());
        // Stamps the current OS on every backup set's path set.
        for (final BackupSetConfig bs : backupSets.values()) {
            bs.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());
        }

        // add the app directory to system excludes when not in the dev env
        if (!SystemProperties.isDevEnv()) {
            // The app directory is taken as the parent of the config file path; when that path has
            // no parent, no exclude is added.
            final File confPath = new File(getConfPath());
            final File appDir = confPath.getParentFile();
            if (appDir != null) {
                // real app env
                final String appPathRegex = FileUtility.getSafePath(appDir) + "/";
                log.info("  Add APPDIR to systemExcludes, appDir={}", appPathRegex);
                this.serviceBackup.backup.systemExcludes.addPattern(appPathRegex);
            }
        }

        //
        // Initialize any new values
        //
        for (final BackupSetConfig bs : backupSets.values()) {
            // lastModified, default=0; an unset value is initialized to now
            if (bs.backupPaths.lastModified.getValue() <= 1) {
                // Values of 0 (the default) or 1 count as never set and are replaced with the
                // current time.
                log.info("  Initializing backup paths last modified to now. lastModified={}", bs.backupPaths.lastModified);
                bs.backupPaths.setLastModifiedToNow();
            }
        }

        //
        // Save ourselves one more time.
        //
        save();

        // save() is called without an argument here, so the load itself does not bump the config
        // date.
        return errorLoadingMyConfig;
    }

    /**
     * Applies the given config XML as client-only properties.
     * 
     * @param xml
     * @param applyingDefaults whether the XML holds defaults
     * @param defaultBackupSetName name given to backup sets without a name
     */
    public void applyConfig(String xml, final boolean applyingDefaults, String defaultBackupSetName) {
        // Marks the properties as client-only and passes on whether the XML holds defaults before
        // delegating to the three-argument overload.
        final ConfigProperties properties = new ConfigProperties();
        properties.setApplyingDefaults(applyingDefaults);
        properties.setClientOnly(true);
        applyConfig(xml, defaultBackupSetName, properties);
    }

    /**
     * Applies the given config XML. Path set variables are converted with the user's home directory first, unnamed
     * backup sets get a default name and a valid local authority location is kept if the new one is invalid.
     * 
     * @param xml
     * @param defaultBackupSetName name given to backup sets without a name
     * @param properties
     */
    public void applyConfig(String xml, String defaultBackupSetName, ConfigProperties properties) {
        try {
            log.info("applyConfig() BEGIN with {}", properties);
            // Captured before fromXml replaces it, so a valid earlier authority can be restored if
            // the incoming one is unusable.
            AuthorityLocation authorityLocation = this.servicePeer.authority.getValue();

            //set the user home
            String userHome = this.userHome.getValue();
            if (!LangUtils.hasValue(userHome)) {
                log.debug("Invalid user home when converting path set variables! userHome="
                          + userHome);
                userHome = null;
            }
            // Variables are converted before the new XML is applied; an empty user home is passed
            // as null.
            this.serviceBackup.backup.backupSets.convertVariables(userHome);

            fromXml(xml, properties);

            // name any unnamed backup sets
            int nameUsedCount = 0;
            List<BackupSetConfig> sets = this.serviceBackup.backup.backupSets.values();
            for (final BackupSetConfig set : sets) {
                ConfigItem<String> name = set.name;
                if (!name.hasValue()) {
                    name.setValue(defaultBackupSetName
                                  + (nameUsedCount > 0 ? " " + nameUsedCount : ""));
                    nameUsedCount++;
                }
            }

            // make sure AuthorityLocation is valid - if not and we had a valid authorityLocation earlier, maintain it
            AuthorityLocation newAuthorityLocation = this.servicePeer.authority.getValue();
            // An authority counts as invalid when it is null or has no address; the earlier value
            // is restored only if it had an address.
            if (newAuthorityLocation == null
                || !LangUtils.hasValue(newAuthorityLocation.getAddress())) {
                if (authorityLocation != null && LangUtils.hasValue(authorityLocation.getAddress())) {
                    log.warn("AuthorityLocation from CPC is INVALID, retaining authorityLocation="
                             + authorityLocation);
                    this.servicePeer.authority.setValue(authorityLocation);
                } else {
                    log.warn("AuthorityLocation from CPC is INVALID and so is LOCAL value! authorityLocation="
                             + authorityLocation + ", newAuthorityLocation=" + newAuthorityLocation);
                }
            }
        } catch (Exception e) {
            //We don't want this exception to bring down the service
            DebugException de = new DebugException("Unable to update config from CPC.", e);
            log.warn("" + de.getMessage(), de);
        } finally {
            log.info("applyConfig() END");
        }
    }

    /**
     * With true, the config date is bumped by one before the superclass writes the config, and the
     * write is always recorded with WriteLogger afterwards.
     */
    public void save(boolean incrementConfigDate) {
        if (incrementConfigDate) {
            incrementConfigDate(1);
        }
        super.save();
        WriteLogger.log(ServiceConfig.class.getSimpleName());
    }

    /**
     * These event types have no members of their own; each only names which service config item
     * was modified.
     */
    public static interface Events {
        public static class LocationModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class UserIdleDelayModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class SystrayOnStartupModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class UserHomeModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /**
     * A null date gives the literal text "null" instead of a formatted timestamp.
     */
    public static String configDateToString(Date d) {
        return (d != null)
                ? Time.getTimeString(d, "yyyy-MM-dd'T'HH:mm:ss:SSS")
                : "null";
    }

    @Override
    public void log(ConfigProperties properties) {
        try {
            // The XML is serialized into memory and decoded as UTF-8 so it can be masked before it
            // reaches the log; any failure produces only a warning.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            toXml(out, properties);
            String xml = Utf8.newString(out);
            xml = stripSensitiveData(xml);
            log.info("CONFIG XML:\n" + xml);
        } catch (Exception e) {
            log.warn("Exception logging AConfig xml! " + e, e);
        }
    }

    @Override
    public void log() {
        log(new ConfigProperties());
    }

    /**
     * Prevent log from containing sensitive info. Masks the auto login password hash and any password attribute.
     * @param xml config XML
     * @return the XML with sensitive values masked
     */
    public static String stripSensitiveData(String xml) {
        final String autoLoginPasswordHashRegex = Pattern.quote("<autoLoginPasswordHash>") + ".*"
                                                  + Pattern.quote("</autoLoginPasswordHash>");
        final String passwordRegex = Pattern.quote("password=\"") + ".*" + Pattern.quote("\"");

        xml = xml.replaceAll(autoLoginPasswordHashRegex,
                             "<autoLoginPasswordHash>******</autoLoginPasswordHash>");
        xml = xml.replaceAll(passwordRegex, "password=\"********\"");

        return xml;
    }

    @Override
    public String toString() {
        // Uses the same masking as log(); any Throwable gives an empty string rather than
        // propagating.
        try {
            String xml = toXmlString();
            xml = stripSensitiveData(xml);
            return xml;
        } catch (Throwable e) {
            log.warn("Unable to get ServiceConfig as string", e);
            return "";
        }
    }

}
