/*
 * Works out where the desktop UI keeps its properties and log files. init must run first: it picks
 * a base data folder and stores it as a canonical path ending in "/". getConfFile and getLogFile
 * then build file paths from it and create the folders; before init they throw through
 * verifySetup.
 */
package com.ixlatra.desktop;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;

public class CpdFolders {
    private static final Logger log = LoggerFactory.getLogger(CpdFolders.class);

    public static final String DEFAULT_LOG_XML_FILENAME = "conf/ui.log.xml";

    private static final String CONF_DIR = "conf";
    private static final String LOG_DIR = "log";
    private static final String NAME = "ui";
    private static final String LOG_NAME = CpdFolders.class.getSimpleName() + ": ";

    /**
     * Set only by init and null until then. devCustom records that a dev-environment override
     * supplied the value, which turns off the Mac-specific layouts below.
     */
    private static String appData = null;
    private static boolean devCustom = false;

    public static void init() {
        if (SystemProperties.isDevEnv()) {
            final String path = SystemProperties.getOptional("c42.app.commonDataFolder");
            if (LangUtils.hasValue(path)) {
                appData = path;
                devCustom = true;
            }
        }
        // Without a dev override, Windows and Mac use the platform library folder for the app, and
        // other systems use the working directory.
        if (appData == null) {
            if (SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Macintosh)) {
                appData = ClientCommonFolders.getLibrary(CPDesktop.getAppBaseName());
            } else {
                appData = ".";
            }
        }
        appData = getAbsolutePath(appData);
        log.info(LOG_NAME + "appData = " + appData);
    }

    public static String getConfFile() {
        verifySetup();
        String dir;
        if (SystemProperties.isOs(Os.Macintosh) && !devCustom) {
            dir = appData;
        } else {
            // For example, appData "/opt/app/" gives "/opt/app/conf/".
            dir = appData + CONF_DIR + "/";
        }
        String name = NAME;
        final String userHome = SystemProperties.getUserHome();
        // Outside the user's home, the file name carries the user name: with home "/home/u" and
        // user "u", the folder "/opt/app/conf/" yields "ui_u.properties".
        if (!dir.startsWith(userHome)) {
            name = NAME + "_" + SystemProperties.getUserName();
        }
        final File file = new File(dir);
        FileUtility.mkdirs(file);
        return dir + name + ".properties";
    }

    public static String getLogFile() {
        verifySetup();
        String dir;
        if (SystemProperties.isOs(Os.Macintosh) && !devCustom) {
            // On Mac, logs go to ~/Library/Logs/<app name>/
            final String userHome = SystemProperties.getUserHome();
            // On Mac the logs go under the user's Library/Logs folder, named after the app base
            // name.
            dir = userHome + "/Library/Logs/" + CPDesktop.getAppBaseName() + "/";
        } else {
            dir = appData + LOG_DIR + "/";
        }
        String name = NAME;

        final String userHome = SystemProperties.getUserHome();
        if (!dir.startsWith(userHome)) {
            name = NAME + "_" + SystemProperties.getUserName();
        }
        final File file = new File(dir);
        FileUtility.mkdirs(file);

        return dir + name + ".log";
    }

    private static void verifySetup() {
        if (!LangUtils.hasValue(appData)) {
            final RuntimeException e = new RuntimeException("CpdFolders.appData or name is not yet set.");
            throw e;
        }
    }

    private static String getAbsolutePath(String path) {
        try {
            // The canonical form resolves "." and ".." against the working directory; if that
            // fails, the plain absolute path is used instead.
            path = new File(path).getCanonicalPath();
        } catch (final IOException e) {
            path = new File(path).getAbsolutePath();
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }
}
