/*
 * Builds per-OS folder paths for an application's library, common data, log, conf and cache
 * directories from system properties: the OS, whether the install is root, whether this is a
 * development environment, and the user home. On Windows it uses the common or local app-data
 * shell folder, on Mac a Library folder at the root or under the user home, and otherwise
 * Linux-style paths. getLogFolder, getCacheFolder and getConfFolder build on getCommonData or
 * getLibrary, while log and cache fall back to the caller's defaultPath where no branch applies.
 * The class holds no state; every method is static.
 */
package com.renrilin.os;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.shell.ShellFolder;

public abstract class ClientCommonFolders {

    /**
     * Absolute paths for root installs; non-root installs prefix them with the user home.
     */
    public interface OSX {
        public static final String LIBRARY = "/Library";
        public static final String APPLICATION_SUPPORT = LIBRARY + "/Application Support";
        public static final String LOGS = LIBRARY + "/Logs";
        public static final String APPLICATIONS = "/Applications";
        public static final String CACHE = LIBRARY + "/Caches";

        public static final String USER_LAUNCH = "/LaunchAgents";
        public static final String ROOT_LAUNCH = "/LaunchDaemons";

        public static final String MENUBAR_LOCATION = APPLICATIONS + "/CrashPlan.app/Contents/Helpers/CrashPlan menu bar.app";
        public static final String INFO_PLIST_LOCATION = APPLICATIONS + "/CrashPlan.app/Contents/Info.plist";

        public static final String ENGINE_PLIST_NAME = "com.crashplan.engine.plist";

    }

    /**
     * A root install joins LIBRARY_BASE with the lowercased name, for example "/var/lib/myapp"; a
     * per-user install joins home, "/", "." and the name, so home "/home/a" with "MyApp" gives
     * "/home/a/.myapp".
     */
    public interface Linux {

        public static final String LIBRARY_BASE = "/var/lib/";
        public static final String HOME_LIBRARY_BASE = ".";

        public static final String COMMON_DATA = "/repository";

    }

    public static String getUserHome() {
        String path = SystemProperties.getUserHome();
        path = FileUtility.fixSeparators(path);

        return path;
    }

    public static String getLibrary(String appName) {
        String path;
        String userHome = SystemProperties.getUserHome();

        boolean root = SystemProperties.isRootInstall();

        // The development check comes before the OS checks, so in development the common-data
        // property is used on every OS.
        if (SystemProperties.isDevEnv()) {
            // developers use this common folder
            path = SystemProperties.getOptional("c42.app.commonDataFolder");
        } else if (SystemProperties.isOs(Os.Windows)) {
            if (root) {
                path = ShellFolder.COMMON_APPDATA.getAbsolutePath() + "/" + appName;
            } else {
                path = ShellFolder.LOCAL_APPDATA.getAbsolutePath() + "/" + appName;
            }
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            if (root) {
                path = OSX.APPLICATION_SUPPORT + "/" + appName;
            } else {
                // For example, home "/Users/a" and app "App" give "/Users/a/Library/Application
                // Support/App".
                path = userHome + OSX.APPLICATION_SUPPORT + "/" + appName;
            }
        } else {
            if (root) {
                path = Linux.LIBRARY_BASE + appName.toLowerCase();
            } else {
                path = userHome + "/" + Linux.HOME_LIBRARY_BASE + appName.toLowerCase();
            }
        }

        // fixSeparators runs once on whichever branch produced the path.
        return FileUtility.fixSeparators(path);
    }

    public static String getCommonData(String appName) {
        // Unlike getLibrary, this property is honoured in every environment, not only in
        // development.
        String path = SystemProperties.getOptional("c42.app.commonDataFolder");
        boolean root = SystemProperties.isRootInstall();

        if (!LangUtils.hasValue(path)) {
            if (SystemProperties.isOs(Os.Windows)) {
                if (root) {
                    path = ShellFolder.COMMON_APPDATA.getAbsolutePath() + "/" + appName;
                } else {
                    path = ShellFolder.LOCAL_APPDATA.getAbsolutePath() + "/" + appName;
                }
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                String userHome = SystemProperties.getUserHome();
                if (root) {
                    path = OSX.APPLICATION_SUPPORT + "/" + appName;
                } else {
                    path = userHome + OSX.APPLICATION_SUPPORT + "/" + appName;
                }
            } else if (SystemProperties.isOs(Os.Linux)) {
                // Linux ignores both appName and the root flag; any other OS keeps the property
                // value.
                path = Linux.COMMON_DATA;
            }
        }

        path = FileUtility.fixSeparators(path);

        return path;
    }

    public static String getLogFolder(String appName, String defaultPath) {
        String path = defaultPath;
        boolean root = SystemProperties.isRootInstall();

        // Windows is checked before development, so Windows always uses its own layout; on Linux
        // outside development, defaultPath is returned unchanged.
        if (SystemProperties.isOs(Os.Windows)) {
            if (root) {
                // Without the common-data property, both branches match getLibrary's Windows
                // result with "/log" added; with the property set, root installs log under the
                // property's folder.
                path = getCommonData(appName) + "/" + "log";
            } else {
                path = getLibrary(appName) + "/" + "log";
            }
        } else if (SystemProperties.isDevEnv()) {
            path = getCommonData(appName) + "/" + "log";
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            String userHome = SystemProperties.getUserHome();
            if (root) {
                path = OSX.LOGS + "/" + appName;
            } else {
                path = userHome + OSX.LOGS + "/" + appName;
            }
        }

        return path;
    }

    public static String getConfFolder(String appName) {
        // There is no per-OS branching here, so the common-data property override applies to conf
        // as well.
        return getCommonData(appName) + "/" + "conf";
    }

    public static String getCacheFolder(String appName, String defaultPath) {
        String path = defaultPath;
        boolean root = SystemProperties.isRootInstall();

        // Uses the same decision order as getLogFolder, with "cache" in place of "log".
        if (SystemProperties.isOs(Os.Windows)) {
            if (root) {
                path = getCommonData(appName) + "/" + "cache";
            } else {
                path = getLibrary(appName) + "/" + "cache";
            }
        } else if (SystemProperties.isDevEnv()) {
            path = getCommonData(appName) + "/" + "cache";
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            String userHome = SystemProperties.getUserHome();
            if (root) {
                path = OSX.CACHE + "/" + appName;
            } else {
                // For example, home "/Users/a" and app "App" give "/Users/a/Library/Caches/App".
                path = userHome + OSX.CACHE + "/" + appName;
            }
        }

        return path;
    }
}
