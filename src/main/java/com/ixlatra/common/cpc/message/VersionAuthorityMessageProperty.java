/*
 * Deprecated set of string keys; the first four match standard Java system property names such as
 * os.name and java.version.
 */
package com.ixlatra.common.cpc.message;

@Deprecated
public interface VersionAuthorityMessageProperty {
    public static final String OS_NAME = "os.name";
    public static final String OS_VERSION = "os.version";
    public static final String OS_ARCH = "os.arch";
    public static final String JAVA_VERSION = "java.version";
    public static final String TIMEZONE = "timezone";
    public static final String MIN_VERSION = "minimumVersion";
    public static final String ENDPOINT_BUILD = "endpoint.build";
}
