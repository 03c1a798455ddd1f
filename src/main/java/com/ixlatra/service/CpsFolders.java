/*
 * Resolves where the background service keeps its configuration, model, login-key, log, marker and
 * restore files. init must run first: it stores the ServiceConfig, makes sure confPath ends with
 * "/", creates that folder if it is absent and, on Mac or Linux, sets the folder's POSIX
 * permissions. Several getters then build a name from confPath, the config id and a fixed
 * extension, and call verifySetup first. Other getters read config directly or consult the OS and
 * system properties. The state lives in two static fields shared by every caller, so one init call
 * serves the whole process.
 */
package com.ixlatra.service;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/**
 * Locations of the service's conf, log and data files.
 */
public abstract class CpsFolders extends ClientCommonFolders {

    private static final Logger log = LoggerFactory.getLogger(CpsFolders.class);

    /**
     * Set only by init; verifySetup treats null here as not yet initialised.
     */
    private static ServiceConfig config = null;
    /**
     * Copy of config.getConfPath() that always ends with "/" once init has run, so plain string
     * concatenation gives a child path.
     */
    private static String confPath = null;

    public static void init(ServiceConfig conf) {
        CpsFolders.config = conf;

        confPath = config.getConfPath();
        // For example "/opt/app/conf" becomes "/opt/app/conf/", so getVssShadowFile yields
        // "/opt/app/conf/shadows" rather than "/opt/app/confshadows".
        if (!confPath.endsWith("/")) {
            confPath = confPath + "/";
        }

        // Create confPath if necessary
        final File confPathFile = new File(confPath);
        if (!confPathFile.exists()) {
            final boolean success = FileUtility.mkdirs(confPathFile);

            // A failed mkdirs throws, so init stops before the permission step and the fields stay
            // set to the unusable path.
            if (!success) {
                throw new RuntimeException("Unable to make conf directory. " + confPath);
            }
            log.info("CpsFolders mkdir successfull. confPath=" + confPath);
        }

        // A permission failure is only logged as a warning; init still returns normally and the
        // folder keeps its existing mode.
        try {
            if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Linux)) {
                final Set<PosixFilePermission> perms;

                if (SystemProperties.isRootInstall()) {
                    // owner and group get read/write/execute, others read/execute
                    log.debug("root install, chmod conf to 775");
                    perms = ImmutableSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
                            PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
                            PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE);
                } else {
                    // only the owner has read/write/execute permissions
                    log.debug("user install, chmod conf to 700");
                    perms = ImmutableSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE);
                }

                // Applies only to the conf folder itself; Files.setPosixFilePermissions does not
                // recurse into the files inside it.
                Files.setPosixFilePermissions(confPathFile.toPath(), perms);
            }
            log.info("CpsFolders chmod successful. confPath={}", confPath);
        } catch (Exception e) {
            log.warn("CpsFolders chmod failed. confPath={}", confPath, e);
        }
    }

    /**
     * For where we make the installer/uninstall marker files.
     * 
     * @return the common data folder on Mac, otherwise the installed conf path
     */
    public static String getMarkerFileParent() {
        if (SystemProperties.isOs(Os.Macintosh)) {
            return getCommonData();
        }
        return config.getInstalledConfPath();
    }

    /**
     * Returns the working directory on Linux, otherwise the common data folder for appBaseName. In a dev environment
     * c42.app.commonDataFolder overrides this if set.
     */
    public static String getCustomParent(String appBaseName) {
        String defaultDataDir;
        // On Linux the default is the process working directory, not a per-app data folder.
        if (SystemProperties.isOs(Os.Linux)) {
            defaultDataDir = System.getProperty("user.dir");
        } else {
            defaultDataDir = ClientCommonFolders.getCommonData(appBaseName);
        }
        // The override is honoured only in a dev environment; elsewhere the system property has no
        // effect.
        if (SystemProperties.isDevEnv()) {
            defaultDataDir = SystemProperties.getOptional("c42.app.commonDataFolder", defaultDataDir);
        }
        return defaultDataDir;
    }

    /**
     * Common data folder for the background service: the parent of the conf folder, or the conf folder itself if it has no
     * parent.
     */
    public static String getCommonData() {
        // HARDCODED
        File confDir = new File(config.getConfPath());
        // Reads config.getConfPath() rather than confPath, so init must have set config. For
        // example "/opt/app/conf" gives "/opt/app", while a path with no parent, such as a bare
        // "conf", falls through to its own absolute path.
        if (confDir.getParentFile() != null) {
            return confDir.getParentFile().getAbsolutePath();
        }
        return confDir.getAbsolutePath();
    }

    /**
     * Throws until init has stored a config and a non-empty confPath; the guarded getters call it
     * first so they fail loudly instead of building paths from null.
     */
    private static void verifySetup() {
        if (config == null || !LangUtils.hasValue(confPath)) {
            final RuntimeException e = new RuntimeException("CpsFolders.config is not yet set.");
            throw e;
        }
    }

    /**
     * Returns the file path to the config file.
     * 
     * @return The path to the config file.
     */
    public static String getConfFile() {
        verifySetup();
        // HARDCODED
        return config.getConfigXmlFile().getAbsolutePath();
    }

    public static String getModelFile() {
        // For example confPath "/opt/app/conf/" and config id "abc" give
        // "/opt/app/conf/abc.model"; the login, copier and PAC getters differ only in the
        // extension.
        verifySetup();
        // HARDCODED
        return confPath + config.getConfigId() + ".model";
    }

    public static String getLoginKeyFile() {
        verifySetup();
        // HARDCODED
        return confPath + config.getConfigId() + ".login";
    }

    /**
     * No verifySetup call here, so config must already be set or this throws a
     * NullPointerException; the separator is added explicitly because the installed conf path is
     * not normalised.
     */
    public static String getProvidedSecurityKeyFile() {
        // HARDCODED
        return config.getInstalledConfPath() + "/import_key";
    }

    public static String getFileCopierFile() {
        verifySetup();
        // HARDCODED
        return confPath + config.getConfigId() + ".copier";
    }

    /**
     * A fixed file name with no config id, so all configs sharing this confPath share one shadows
     * file.
     */
    public static String getVssShadowFile() {
        verifySetup();
        // HARDCODED
        return confPath + "shadows";
    }

    /**
     * Gets the base log path.
     * 
     * @return The base log path.
     */
    public static String getLogFolder() {
        // The fallback is a "log" folder under the current working directory, with separators
        // adjusted by fixSeparators.
        final String defaultLocation = FileUtility.fixSeparators(new File("log").getAbsolutePath());
        return ClientCommonFolders.getLogFolder(CPService.getAppBaseName(), defaultLocation);

    }

    /**
     * Tries candidates in order: the given desktopFolder, userHome plus the localized desktop
     * name, userHome plus "Desktop", then userHome. It returns the first one that exists and
     * passes the write test. If none does, it returns getCommonData without testing it.
     */
    public static String getDefaultRestoreFolder(final String userHome, String desktopFolder) {
        if (testDefaultRestoreFolder(desktopFolder)) {
            return desktopFolder;
        }
        // The localized folder name comes from CPText, so on a non-English system this can differ
        // from the literal "Desktop" tried next.
        desktopFolder = userHome + "/" + CPText.getString("RestorePanel.locationSelection.desktop");
        if (testDefaultRestoreFolder(desktopFolder)) {
            return desktopFolder;
        }
        desktopFolder = userHome + "/" + "Desktop";
        if (testDefaultRestoreFolder(desktopFolder)) {
            return desktopFolder;
        }
        desktopFolder = userHome;
        if (testDefaultRestoreFolder(desktopFolder)) {
            return desktopFolder;
        }
        desktopFolder = getCommonData();
        return desktopFolder;
    }

    /**
     * Returns the file path to the Proxy Auto Config file.
     * 
     * @return The path to the PAC file.
     */
    public static String getPACFile() {
        verifySetup();
        return confPath + config.getConfigId() + ".pac";
    }

    public static File getSystemVarsFile() {
        // These are relative paths, so the File resolves them against the working directory.
        String filename = "bin/vars.sh";
        if (SystemProperties.isOs(Os.Windows)) {
            filename = "bin/vars.bat";
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            filename = CPServiceConstant.VARS_FILE_NAME_MAC;
        }
        return new File(filename);
    }

    /**
     * Returns false for a null or empty name, a path that does not exist, or a folder whose write
     * test fails; only a successful WriteAccessTest returns true.
     */
    private static boolean testDefaultRestoreFolder(final String folder) {
        if (!LangUtils.hasValue(folder)) {
            return false;
        }
        final File f = new File(folder);
        if (!f.exists()) {
            log.debug("Unable to use folder as default restore folder, file doesn't exist. folder=" + f);
            return false;
        }
        try {
            // Catching Throwable means any failure of the write test, errors included, simply
            // marks the folder as unusable.
            final WriteAccessTest writeTest = new WriteAccessTest(f.getAbsolutePath());
            writeTest.performTest();
            log.debug("Using folder as default restore folder. folder=" + f);
            return true;
        } catch (final Throwable e) {
            log.debug("Unable to use folder as default restore folder, not writable. folder=" + f);
            return false;
        }
    }

}
