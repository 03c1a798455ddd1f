/*
 * Base for an application's XML configuration: it resolves file locations at construction and then
 * layers several files into one model in load. The constructor fixes the app data path, a conf
 * path chosen by operating system, and the writable "my" file inside that conf path. load reads a
 * base file (custom from the app path, else the required installed default), then an optional
 * partner file, then the explicitly given file, and last the my file, the only read with post
 * operations on. Parse failures are logged and the raw XML printed, so loading goes on.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigFile;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

public abstract class AppConfig extends AConfigFile {

    private static final Logger log = LoggerFactory.getLogger(AppConfig.class);

    private static final long serialVersionUID = -3886253732423236027L;

    private static final String DEFAULT_PREFIX = "default.";
    private static final String PARTNER_PREFIX = "partner.";
    private static final String MY_PREFIX = "my.";

    public static final String XML = ".xml";
    public static final String INSTALLED_CONF_DIR = "conf";

    /**
     * Explicit config file read in load after the partner file; the main constructor sets it to
     * the given file or, if that is null, to the installed conf/<id>.xml.
     */
    private File defaultConfigXmlFile;
    private final String confPath; // Path to conf folder
    private final String appPath; // Path to data folder

    /**
     * Development switch; when set, the config is not saved.
     */
    @ConfigId("disableModelPersistence")
    @ConfigDev
    public ConfigItem<Boolean> disableModelPersistence = new ConfigItem<Boolean>(false);

    /**
     * Leaves confPath, appPath and the explicit file null and sets no config XML file.
     */
    public AppConfig(final String logId) {
        super(logId);

        this.confPath = null;
        this.appPath = null;
    }

    public AppConfig(File configXmlFile, final String appBaseName, final String logId) {
        super(logId);

        // getAbsoluteFile resolves a relative path against the process working directory, as
        // getAppConfig does.
        this.defaultConfigXmlFile = configXmlFile != null ? configXmlFile.getAbsoluteFile() : getAppConfig();
        
        this.appPath = ClientCommonFolders.getCommonData(appBaseName);

        // On Windows and Mac the conf dir lives in the common data dir; elsewhere it is taken from the
        // c42.app.commonDataFolder property, falling back to the installed conf dir.
        String conf = INSTALLED_CONF_DIR;
        if (SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Macintosh)) {
            conf = appPath + "/" + INSTALLED_CONF_DIR;
        } else {
            String path = SystemProperties.getOptional("c42.app.commonDataFolder");
            if (LangUtils.hasValue(path)) {
                conf = path;
            }
        }

        if (conf.endsWith("/")) {
          // cut off the trailing slash, just to keep it neater later
          conf = conf.substring(0, conf.length() - 1);
        }
        this.confPath = FileUtility.fixSeparators(conf);

        // With config id service, file is <cwd>/conf/service.xml and the writable file becomes
        // <confPath>/my.service.xml; load reads it last and save checks the same getConfigXmlFile
        // path.
        File file = getAppConfig();
        String filename = MY_PREFIX + file.getName();
        File myConfigFile = new File(this.confPath + "/" + filename);
        setConfigXmlFile(myConfigFile);
    }

    /**
     * Returns true only when reading the my file threw. Failures in the other files are logged and
     * dumped but not reported, and a missing my file also yields false. Throws only when neither
     * the custom nor the default base file exists.
     */
    public boolean load(final String appBaseName, final long currentVersion) throws Exception {

        boolean errorLoadingMyConfig = false;
        File myConfigFile = getConfigXmlFile();

        // One props instance is shared by every read, so the flags set here carry through until
        // applyPost is switched on for the final step.
        ConfigProperties props = new ConfigProperties().setSystemProperties(true);
        // IMPORTANT! all calls to fromXml with this props will NOT apply all the post operations.
        props.setApplyPost(false);
        props.setOverwriteDirtyFields(false);

        File customConfigFile = getCustomConfig();
        if (customConfigFile.exists()) {
            log.info("  Loading from custom: ", customConfigFile);
            readConfigXml(customConfigFile, props);
        } else { // default
            File defaultConfigFile = getDefaultConfig();
            if (!defaultConfigFile.exists()) {
                throw new Exception("DEFAULT CONFIG FILE MISSING! defaultConfigFile=" + defaultConfigFile);
            }
            log.info("  Loading from default: ", defaultConfigFile);
            readConfigXml(defaultConfigFile, props);
        }

        // Partner and explicit files are optional and skip fromXmlPostDefault; their errors are
        // caught as Throwable so loading continues.
        File partnerConfigFile = getPartnerConfig();
        if (partnerConfigFile.exists()) {
            log.info("  Loading from partner:", partnerConfigFile);
            try {
                fromXml(partnerConfigFile, props);
            } catch (Throwable e) {
                DebugException d = new DebugException("Exception reading partner config xml! - partnerConfigFile=" + partnerConfigFile + ", " + e, e);
                log.warn(d.getMessage(), d);
                d.printStackTrace();
                dumpConfig(partnerConfigFile);
            }
        }

        // Apply the explicitly given config xml file, if present
        if (defaultConfigXmlFile.exists()) {
            log.info("  Loading from custom:", defaultConfigXmlFile);
            try {
                fromXml(defaultConfigXmlFile, props);
            } catch (Throwable e) {
                DebugException d = new DebugException("Exception reading custom config xml! - defaultConfigXmlFile=" + defaultConfigXmlFile + ", " + e, e);
                log.warn(d.getMessage(), d);
                d.printStackTrace();
                dumpConfig(defaultConfigXmlFile);
            }
        }

        // The my file is read with the fromXml overload that takes no file argument, and
        // myConfigFile is the file the constructor registered with setConfigXmlFile.
        if (myConfigFile.exists()) {
            log.info("  Loading from my xml file:", myConfigFile);
            try {
                // IMPORTANT! all "my" readings apply all post operations
                props.setApplyPost(true);
                fromXml(props);
            } catch (Throwable e) {
                errorLoadingMyConfig = true;
                DebugException d = new DebugException("Exception reading my config xml! - myConfigFile=" + myConfigFile + ", " + e, e);
                log.warn(d.getMessage(), d);
                d.printStackTrace();
                dumpConfig(myConfigFile);
            }
        }

        return errorLoadingMyConfig;
    }

    /**
     * Reads one base file and then runs fromXmlPostDefault, which is skipped if the read throws;
     * any Throwable, Errors included, is logged and printed, and the file's raw text is dumped.
     */
    private void readConfigXml(final File configFile, final ConfigProperties props) {
        try {
            fromXml(configFile, props);
            fromXmlPostDefault();
        } catch (Throwable e) {
            DebugException d = new DebugException("Exception reading config xml! - configFile=" + configFile + ", " + e, e);
            log.warn(d.getMessage(), d);
            d.printStackTrace();
            dumpConfig(configFile);
        }
    }

    /**
     * On config parse exceptions, prints the raw contents of the xml file to stdout.
     */
    private void dumpConfig(File file) {
        try {
            // new String(bytes) decodes with the platform default charset.
            byte[] bytes = FileUtility.readBytes(file.getPath());
            System.out.println("XML FILE CONTENTS: " + file + " -----------\n" + new String(bytes) + "\n-----------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getConfPath() {
        return confPath;
    }
    
    public String getAppPath() {
        return appPath;
    }

    /**
     * Resolved against the working directory on each call, unlike confPath, which is fixed at
     * construction.
     */
    public String getInstalledConfPath() {
        return new File(INSTALLED_CONF_DIR).getAbsolutePath();
    }

    /**
     * This is conf/<id>.xml made absolute; the default and partner names derive from it through
     * FileUtility.prepend with "default." and "partner.".
     */
    private final File getAppConfig() {
        return new File(INSTALLED_CONF_DIR + "/" + getConfigId() + XML).getAbsoluteFile();
    }

    public final File getDefaultConfig() {
        return new File(FileUtility.prepend(getAppConfig(), DEFAULT_PREFIX));
    }
    
    /**
     * Lives in the app data path, not the conf path, e.g. <appPath>/default.service.xml.
     */
    public final File getCustomConfig() {
      return new File(getAppPath() + "/" + DEFAULT_PREFIX + getConfigId() + XML);
    }
    
    private final File getPartnerConfig() {
        return new File(FileUtility.prepend(getAppConfig(), PARTNER_PREFIX));
    }

    /**
     * Saves unless persistence is disabled or the config file path contains "junit".
     */
    @Override
    public void save() {
        if (!disableModelPersistence.getValue()) {
            if (getConfigXmlFile().getPath().indexOf("junit") <= 0) {
                super.save();
            }
        }
    }
}
