/*
 * Upgrade with a single step: for any org that isn't enterprise it passes one pattern to
 * removeSystemExclude, and enterprise configs keep it. The applied log entry is written in both
 * cases.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class ConfigUpgradeV5 extends AConfigUpgrade {
	private static final String NAME = ConfigUpgradeV5.class.getName();
	private static final Logger log = LoggerFactory.getLogger(NAME);

	public ConfigUpgradeV5(ServiceConfig sc) {
		super(sc);
	}

	public void run() {
		log.info("Applying " + NAME + " to " + sc.getLogId());

		systemExcludes();

		log.info("  DONE Applying " + NAME + " to " + sc.getLogId());
	}

	private void systemExcludes() {
		if (!sc.orgType.isEnterprise()) {
			removeSystemExclude("./Application Support/MobileSync/.");
		}
		log.info(applied("systemExcludes"));
	}

}
