package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.AbstractProperty;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDefault.Cluster;
import com.renrilin.utils.properties.PropertyPopulator;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;

/**
 * Reads and sets Java system properties, and tells the running OS, JVM, user and build
 * environment.
 */
public class SystemProperties {
    private static final Logger log = LoggerFactory.getLogger(SystemProperties.class);

    /** Set to "dev" by developer builds. */
    private static final String BUILD_ENV = "c42.system.build.env";
    /** Set to "junit" by the test framework. */
    private static final String TEST_ENV = "c42.system.test.env";

    private static final long MB = 1024 * 1024;

    private static final Os OS = findOs();

    private static boolean propertiesInitialized;

    // // Properties

    private static PropertiesUtil props() {
        return new PropertiesUtil(System.getProperties());
    }

    public static String getOptional(String name) {
        return props().getOptional(name);
    }

    public static String getOptional(String name, String defaultValue) {
        return props().getOptional(name, defaultValue);
    }

    public static String getRequired(String name) {
        return props().getRequired(name);
    }

    public static int getOptionalInt(String name, int defaultValue) {
        return props().getOptionalInt(name, defaultValue);
    }

    public static long getOptionalLong(String name, long defaultValue) {
        return props().getOptionalLong(name, defaultValue);
    }

    public static boolean getOptionalBoolean(String name, boolean defaultValue) {
        return props().getOptionalBoolean(name, defaultValue);
    }

    /**
     * A null value removes the property.
     */
    public static void setProperty(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    /**
     * Fills the fields of every {@link PropertyContainer} class from their annotations; runs once.
     */
    public static synchronized void initializePropertyAnnotations() {
        if (propertiesInitialized) {
            return;
        }
        propertiesInitialized = true;
        ClassFinder<Object> containers = new ClassFinder<Object>() {
            @Override
            public Set<Class<?>> getClasses() {
                return reflections.getTypesAnnotatedWith(PropertyContainer.class);
            }
        };
        for (Class<?> container : containers.getClasses()) {
            for (Field field : container.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && AbstractProperty.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        PropertyPopulator.populate((AbstractProperty<?>) field.get(null), field.getAnnotations());
                    } catch (IllegalAccessException e) {
                        log.warn("Unable to read property field={}", field, e);
                    }
                }
            }
        }
    }

    // // OS and JVM

    private static Os findOs() {
        String name = getOsName().toLowerCase();
        if (name.startsWith("windows")) {
            return Os.Windows;
        } else if (name.startsWith("mac") || name.startsWith("darwin")) {
            return Os.Macintosh;
        } else if (name.startsWith("linux")) {
            return Os.Linux;
        } else if (name.startsWith("sunos") || name.startsWith("solaris")) {
            return Os.Solaris;
        }
        return Os.Other;
    }

    public static Os getOs() {
        return OS;
    }

    public static boolean isOs(Os os) {
        return OS == os;
    }

    public static String getOsName() {
        return System.getProperty("os.name", "");
    }

    public static boolean isOsVersion(OsVersion osVersion) {
        String name = getOsName();
        String version = System.getProperty("os.version", "");
        OsVersion current = OsVersion.Other;
        if (OS == Os.Windows && name.equalsIgnoreCase("Windows XP")) {
            current = OsVersion.WindowsXp;
        } else if (OS == Os.Macintosh && version.startsWith("10.4")) {
            current = OsVersion.MacTiger;
        } else if (OS == Os.Solaris) {
            // OpenSolaris reports SunOS 5.11.
            current = version.startsWith("5.11") ? OsVersion.OpenSolaris : OsVersion.Solaris;
        }
        return current == osVersion;
    }

    public static String getOsDetails() {
        return getOsName() + " " + System.getProperty("os.version") + " (" + getArch() + ")";
    }

    public static String getArch() {
        return System.getProperty("os.arch", "");
    }

    public static boolean isArch64bit() {
        return "64".equals(System.getProperty("sun.arch.data.model")) || getArch().contains("64");
    }

    public static boolean isMacPowerPC() {
        return OS == Os.Macintosh && getArch().toLowerCase().contains("ppc");
    }

    public static boolean isJava6OrLater() {
        return Runtime.version().feature() >= 6;
    }

    public static String getJvmDetails() {
        return System.getProperty("java.vm.name") + " " + System.getProperty("java.version") + " ("
                + System.getProperty("java.vendor") + ", " + (isArch64bit() ? "64" : "32") + "-bit)";
    }

    public static String getMemoryDetails() {
        Runtime r = Runtime.getRuntime();
        return "max=" + r.maxMemory() / MB + "MB, total=" + r.totalMemory() / MB + "MB, free=" + r.freeMemory() / MB
                + "MB, used=" + (r.totalMemory() - r.freeMemory()) / MB + "MB";
    }

    public static void gc(String msg) {
        gc(msg, Level.DEBUG);
    }

    public static void gc(String msg, Level level) {
        System.gc();
        logMemory("GC " + msg, level);
    }

    public static void logMemory(String msg, Level level) {
        log.log(level, "{} memory: {}", msg, getMemoryDetails());
    }

    public static void logEnvironment(Level level) {
        log.log(level, "OS: {}", getOsDetails());
        log.log(level, "JVM: {}", getJvmDetails());
        log.log(level, "Memory: {}", getMemoryDetails());
        log.log(level, "User: name={}, home={}, rootInstall={}, cluster={}", getUserName(), getUserHome(),
                isRootInstall(), getCluster());
    }

    /**
     * Prints all system properties, sorted by name, to standard out.
     */
    public static void dumpProperties() {
        for (java.util.Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
            System.out.println(e.getKey() + "=" + e.getValue());
        }
    }

    /**
     * Logs all system properties, sorted by name, to the named logger.
     */
    public static void dumpProperties(String loggerName, Level level) {
        Logger logger = LoggerFactory.getLogger(loggerName);
        for (java.util.Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
            logger.log(level, "{}={}", e.getKey(), e.getValue());
        }
    }

    // // User

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    /**
     * The folder holding all users' home folders.
     */
    public static String getUserBase() {
        if (OS == Os.Windows) {
            return getWinOSRoot() + (isOsVersion(OsVersion.WindowsXp) ? "/Documents and Settings" : "/Users");
        } else if (OS == Os.Macintosh) {
            return "/Users";
        } else if (OS == Os.Solaris) {
            return "/export/home";
        }
        return "/home";
    }

    /**
     * The home folders found in the user base, sorted.
     */
    public static List<String> getUserHomes() {
        List<String> homes = new ArrayList<String>();
        File[] dirs = new File(getUserBase()).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory() && !dir.isHidden()) {
                    homes.add(dir.getPath().replace('\\', '/'));
                }
            }
        }
        Collections.sort(homes);
        return homes;
    }

    /**
     * The Windows system drive, such as "C:".
     */
    public static String getWinOSRoot() {
        String drive = System.getenv("SystemDrive");
        return drive != null ? drive : "C:";
    }

    /**
     * True when running as the system account (root, or the Windows local system account, whose
     * user name ends with "$"), as a system-wide install does.
     */
    public static boolean isRootInstall() {
        String user = getUserName();
        if (OS == Os.Windows) {
            return user != null && (user.endsWith("$") || user.equalsIgnoreCase("SYSTEM"));
        }
        return "root".equals(user);
    }

    // // Build environment

    public static boolean isDevEnv() {
        return getCluster() == Cluster.DEV;
    }

    public static boolean isPrdEnv() {
        return getCluster() == null;
    }

    /**
     * DEV for developer builds, TEST under the test framework, null in production.
     */
    public static Cluster getCluster() {
        if ("dev".equalsIgnoreCase(System.getProperty(BUILD_ENV))) {
            return Cluster.DEV;
        } else if ("junit".equalsIgnoreCase(System.getProperty(TEST_ENV))) {
            return Cluster.TEST;
        }
        return null;
    }
}
