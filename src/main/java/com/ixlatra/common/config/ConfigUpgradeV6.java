/*
 * Adjusts Mac-only system excludes: it adds three application bundle paths and replaces the
 * backups.backupdb pattern that ConfigUpgradeV3 added as hidden. Every pattern here is added with
 * false as the exclude type instead of hidden.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;

import java.util.EnumSet;

public class ConfigUpgradeV6 extends AConfigUpgrade {
	private static final String NAME = ConfigUpgradeV6.class.getName();
	private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeV6.class);
	private final EnumSet<Os> macOnly = EnumSet.of(Os.Macintosh);

	public ConfigUpgradeV6(ServiceConfig sc) {
		super(sc);
	}

	public void run() {
		log.info("Applying " + NAME + " to " + sc.getLogId());

		systemExcludes();

		log.info("  DONE Applying " + NAME + " to " + sc.getLogId());
	}

	private void systemExcludes() {
		addSystemExclude(".*/Code42/Code 42 Service.app/.*", false, macOnly);
		addSystemExclude(".*/Code42/SharePlan Helper.app/.*", false, macOnly);
		addSystemExclude(".*/Code42/SharePlanMenuItem.app/.*", false, macOnly);

		// The old pattern matched a path ending in backups.backupdb; the new one requires a slash
		// and further text after it, so it matches paths inside that directory.
		removeSystemExclude("(?i).*/backups.backupdb");
		addSystemExclude("(?i).*/backups.backupdb/.*", false, macOnly);

		log.info(applied("systemExcludes"));
	}
}
