/*
 * Holds the string keys of the organization-level security tool settings: one global enable key,
 * one enable key for each detection or scanning feature, and a client interval key.
 */
package com.renrilin.security.plan;

/**
 * Constants for the security plan.
 */
public final class SecurityPlanConstants {

	/**
	 * The global enable setting for the security plan.
	 */
	public static final String ENABLE_SETTING = "org-securityTools-enable";

	/**
	 * The per-feature keys share the org-securityTools- prefix with ENABLE_SETTING; how they
	 * combine with it is decided by the code that reads them.
	 */
	public static final String ORG_SECURITYTOOLS_DEVICE_DETECTION_ENABLE = "org-securityTools-device-detection-enable";

	public static final String ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE = "org-securityTools-cloud-detection-enable";

	public static final String ORG_SECURITYTOOLS_RESTORE_DETECTION_ENABLE = "org-securityTools-restore-detection-enable";

	public static final String ORG_SECURITYTOOLS_OPEN_FILE_DETECTION_ENABLE = "org-securityTools-open-file-detection-enable";

	public static final String ORG_SECURITYTOOLS_YARA_SCANNER_ENABLE = "org-securityTools-yara-scanner-enable";

	public static final String ORG_SECURITYTOOLS_CLIENT_INTERVAL = "org-securityTools-client-interval";
}
