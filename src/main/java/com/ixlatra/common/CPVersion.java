package com.ixlatra.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The version of this build, read from cp_version.properties beside this class. The version is a
 * time in milliseconds; peers compare it and its minimum to decide whether they can talk.
 */
public final class CPVersion {

    private static final Properties PROPS = load();

    private static long version = Long.parseLong(PROPS.getProperty("cp_version"));

    private CPVersion() {
    }

    private static Properties load() {
        final Properties props = new Properties();
        try (InputStream in = CPVersion.class.getResourceAsStream("cp_version.properties")) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }

    public static long getVersion() {
        return version;
    }

    /**
     * Overrides the version for this run (the service's dev-only "version" argument).
     */
    public static void setVersion(long newVersion) {
        version = newVersion;
    }

    /**
     * @return the oldest version this build still talks to
     */
    public static long getMinimumVersion() {
        return Long.parseLong(PROPS.getProperty("cp_version_minimum"));
    }

    public static String getProductVersion() {
        return PROPS.getProperty("cp_version_name");
    }

    public static String getClientProductVersion() {
        return PROPS.getProperty("cp_version_client_name");
    }

    public static String getBuildNumber() {
        return PROPS.getProperty("cp_version_build");
    }

    public static String getProductVersionAndBuildVersion() {
        return getProductVersion() + " (" + getBuildNumber() + ")";
    }

    public static String asString() {
        return getProductVersion() + " - " + CPVersionUtil.asString(version) + ", build " + getBuildNumber();
    }
}
