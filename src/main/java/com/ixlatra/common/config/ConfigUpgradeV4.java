/*
 * Upgrade with a single step: run passes the Mac Mail Info.plist pattern that ConfigUpgradeV3
 * added to removeSystemExclude, then logs the change.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class ConfigUpgradeV4 extends AConfigUpgrade {
	private static final String NAME = ConfigUpgradeV4.class.getName();
	private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV4.NAME);

	public ConfigUpgradeV4(ServiceConfig sc) {
		super(sc);
	}

	public void run() {
		log.info("Applying " + NAME + " to " + sc.getLogId());

		systemExcludes();

		log.info("  DONE Applying " + NAME + " to " + sc.getLogId());
	}

	private void systemExcludes() {
		removeSystemExclude(".*/Library/Mail/.*/Info.plist");
		log.info(applied("systemExcludes"));
	}

}
