package com.renrilin.logging;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads user-enabled properties, which can be passed to a JRE runtime via "-Dproperty.name=..".  Interpreted values are
 * then used to control application-level behavior for Logging.
 * 
 * @see C42LoggerConfig
 */
public class C42LoggerProperties {

	private static final AtomicBoolean initialized = new AtomicBoolean(false);

	private C42LoggerProperties() {
		// defeat instantiation ; utility class
	}

	static void init() {
		// Runs once per JVM; later calls return at once.
		if (initialized.getAndSet(true)) {
			return;
		}

		// ensure we have default values even for constants
		ensurePropertyExists(Name.C42_PATTERN_LAYOUT,                 Name.C42_PATTERN_LAYOUT_DEFAULT);
	}

	private static void ensurePropertyExists(String name, String defaultValue) {
		// A value the user already set, even an empty one, is never replaced.
		if (! System.getProperties().containsKey(name)) {
			System.setProperty(name, defaultValue);
		}
	}

	/**
	 * @param name The name of a <code>java</code> property
	 * @param defaultValue If the property does not exist, the return value
	 * @return TRUE if the property is set to <code>true</code> (ignoring case), false for any other value, or
	 *         defaultValue if the property is not set
	 */
	static boolean getOptionalBoolean(String name, boolean defaultValue) {
		boolean rv = defaultValue;
		String propertyValue = System.getProperty(name);
		if (propertyValue != null) {
			// Only "true" in any case gives true; any other value, including a typo, gives false
			// rather than the default.
			rv = new Boolean(propertyValue);
		}
		return rv;
	}

	/**
	 * Known {@link System} java properties set by our builds.
	 */
	private interface SystemProperty {
		String BUILD_ENV      = "c42.system.build.env";
		String TEST_ENV       = "c42.system.test.env";
	}

	/**
	 * Property values that we use in our test framework.
	 */
	private interface SystemPropertyValues {
		String BUILD_ENV_DEV      = "dev";
		String BUILD_ENV_JUNIT    = "junit";
	}

	interface Name {
		String C42_PATTERN_LAYOUT             = "c42.log.shared.pattern.layout";
		/**
		 * %ex{0} suppresses exception stack traces in this layout.
		 */
		String C42_PATTERN_LAYOUT_DEFAULT     = "[%date{MM.dd.yy HH:mm:ss.SSS} %-5level %-12.12thread %32.32logger] %message%ex{0}%n";
	}

	public interface Property {
		String CORE_LOG_PATH                = "core.log.path";

		/**
		 * C42 custom Syslog values
		 */
		String SYSLOG_V1_ROOT_ENABLED       = "c42.log.syslog.v1.root.enabled";
		String SYSLOG_V1_HISTORY_ENABLED    = "c42.log.syslog.v1.history.enabled";
		String SYSLOG_V1_REST_ENABLED       = "c42.log.syslog.v1.rest.enabled";
		String SYSLOG_V1_REQUEST_ENABLED    = "c42.log.syslog.v1.request.enabled";
		String SYSLOG_V1_STATS_ENABLED      = "c42.log.syslog.v1.stats.enabled";
	}

	// // //
	// Interpretations / Conditions
	// // //

	/**
	 * Determines if we should use the Console appender.
	 * 
	 * @return TRUE if the build environment is dev or the test environment is junit
	 */
	static boolean enableConsoleAppender() {
		String env = System.getProperty(SystemProperty.BUILD_ENV);
		// equalsIgnoreCase on the constant handles an unset, null, property by returning false.
		boolean isDevEnv = SystemPropertyValues.BUILD_ENV_DEV.equalsIgnoreCase(env);

		String testEnv = System.getProperty(SystemProperty.TEST_ENV);
		boolean isJunitEnv = SystemPropertyValues.BUILD_ENV_JUNIT.equalsIgnoreCase(testEnv);
		// Either condition alone is enough to enable the console.
		return isDevEnv || isJunitEnv;
	}
}
