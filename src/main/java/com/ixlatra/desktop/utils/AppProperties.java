/*
 * Layers application settings from several sources into one Properties table, with command-line
 * arguments taking precedence on lookup. The constructor fills the table in this order: subclass
 * defaults, the installed conf file, the file named by the config argument, then an optional
 * partner file. The arguments stay in a separate table that getProperty checks first. A second
 * table, myProperties, tracks only the values meant to be saved. store writes that table to the
 * file chosen by loadMyProperties, so loadMyProperties must be called before storing.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public abstract class AppProperties extends Properties {

    private static final long serialVersionUID = -1258788449142776608L;

    private static final Logger log = LoggerFactory.getLogger(AppProperties.class);

    @Deprecated
    public static final String LOG_FILE = "logFile";

    private final static String PARTNER_PROPERTIES_PREFIX = "partner.";

    // Default location for conf files when no config argument is given.
    private final static String INSTALLED_CONF_PATH = "conf";

    protected String myPropertiesFilename;

    protected final Properties myProperties = new Properties();

    protected final Properties argProperties = new Properties();

    private boolean saveFailedAlreadyLogged = false; // If store() impl fails, log only once so don't spam system.log...

    /**
     * loadDefaults runs before any file is read. argProperties is filled only at the end, so
     * getProperty calls made during construction see no argument overrides.
     */
    public AppProperties(Properties argProps) {
        loadDefaults();

        final String argFilename = argProps.getProperty("config");
        final String confPath;
        if (LangUtils.hasValue(argFilename)) {
            File my = new File(argFilename);
            String fullname = my.getName();
            // Strips the file name to get its directory. For "etc/app.properties" the name starts
            // at 4, so confPath is "etc". A bare name with no directory gives index 0, and
            // confPath is then the current directory.
            int index = argFilename.lastIndexOf(fullname);
            confPath = index > 0 ? argFilename.substring(0, index - 1) : ".";
        } else {
            confPath = INSTALLED_CONF_PATH;
        }
        // The installed file and the config-argument file are loaded as required. The partner file
        // is optional and is looked up beside the config file, or in conf when no config argument
        // is given, e.g. etc/partner.<default name>.properties.
        load(INSTALLED_CONF_PATH + "/" + getDefaultName() + ".properties");
        load(argFilename);
        final String partnerPropsFilename = confPath + "/" + PARTNER_PROPERTIES_PREFIX + getDefaultName() + ".properties";
        load(partnerPropsFilename, false);

        PropertiesUtil.setFromAnother(argProperties, argProps);
    }

    public Properties getArgumentProperties() {
        return argProperties;
    }

    /**
     * Load your properties from properties file and your values will persist to another location
     */
    public void loadMyProperties(String myPropsFile) {
        // The file is read twice: into this table so its values take effect, and into myProperties
        // so a later store writes them back along with new changes.
        myPropertiesFilename = myPropsFile;
        load(myPropertiesFilename, false);
        PropertiesUtil.load(myPropertiesFilename, myProperties, false);
    }

    protected abstract String getAppName();

    protected abstract void loadDefaults();

    protected String getCustomProperties() {
        return null;
    }

    @Override
    public String getProperty(String key) {
        // Argument values shadow file and default values, so for a key set in both, the argument
        // wins.
        String result = argProperties.getProperty(key);
        if (result == null) {
            result = super.getProperty(key);
        }
        return result;
    }

    protected abstract String getDefaultName();

    public void load(String filename) {
        load(filename, true);
    }

    public void load(String filename, boolean required) {
        PropertiesUtil.load(filename, this, required);
    }

    public void setFromAnother(Properties another) {
        PropertiesUtil.setFromAnother(this, another);
    }

    public Object setPropertyAndStore(String name, String value) {
        Object previous = setProperty(name, value);
        store();
        return previous;
    }

    /**
     * Calling this method will make the victim keyValue pair NOT be persisted in the properties file.
     */
    public synchronized Object setDefault(String key, String value) {
        // An empty or missing value removes the key from the live table only. Any entry already in
        // myProperties is left in place and will still be stored.
        if (!LangUtils.hasValue(value)) {
            return super.remove(key);
        } else {
            return super.setProperty(key, value);
        }
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        // Every non-empty value is mirrored into myProperties so that store persists it. An empty
        // value deletes the key from both tables via remove.
        if (!LangUtils.hasValue(value)) {
            return remove(key);
        } else {
            myProperties.setProperty(key, value);
            return super.setProperty(key, value);
        }
    }

    @Override
    public synchronized Object remove(Object key) {
        myProperties.remove(key);
        return super.remove(key);
    }

    public void store() {
        OutputStream out = null;
        try {
            // Writes only myProperties, not defaults, file values or arguments. The file name is
            // the one set by loadMyProperties.
            final String filename = myPropertiesFilename;
            out = new FileOutputStream(filename);
            myProperties.store(out, null);
        } catch (IOException e) {
            if (!saveFailedAlreadyLogged) {
                log.warn("Unable to save properties " + e.getMessage());
                saveFailedAlreadyLogged = true;
            }
        } finally {
            IOUtil.close(out);
        }
    }

    public void log() {
        log.info("**** APPLICATION PROPERTIES ****");
        log.info("AppProperties.name=" + getDefaultName());
        log.info("AppProperties.myPropertiesFilename=" + myPropertiesFilename);

        List<String> names = new ArrayList<String>();
        // propertyNames lists this table's keys, so keys present only as arguments are not logged.
        // For the keys that are listed, getProperty below still shows argument values where they
        // exist.
        for (@SuppressWarnings("unchecked")
        Enumeration<String> e = (Enumeration<String>) this.propertyNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            names.add(name);
        }
        Collections.sort(names);

        for (String name : names) {
            final String value = this.getProperty(name);
            log.info(name + "=" + value);
        }
    }
}
