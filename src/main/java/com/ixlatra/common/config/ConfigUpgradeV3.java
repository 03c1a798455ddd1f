/*
 * Upgrades a ServiceConfig in five steps: run moves pattern lists out of the default backup set
 * back to service level, adds and removes regex system excludes, enables checksumming of incoming
 * backup data, converts named TCP traffic classes to integers for the LAN and WAN items, and
 * switches channel-partner consumer orgs to ENTERPRISE. A failing first step only logs a warning,
 * and the remaining steps still run.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.OrgType;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;

import java.util.EnumSet;

public class ConfigUpgradeV3 extends AConfigUpgrade {
	private static final String NAME = ConfigUpgradeV3.class.getName();
	private static final Logger log = LoggerFactory.getLogger(NAME);

	// Exclude type
	private static final boolean HIDDEN = true;

	public ConfigUpgradeV3(ServiceConfig sc) {
		super(sc);
	}

	public void run() {
		log.info("Applying " + NAME + " to " + sc.getLogId());

		moveItemsOutOfBackupSets();
		systemExcludes();
		checksumIncomingBackupData();
		trafficClass();
		orgType();

		log.info("  DONE Applying " + NAME + " to " + sc.getLogId());
	}

	private void moveItemsOutOfBackupSets() {
		BackupConfig sb = sc.serviceBackup.backup;
		// As in the V2 upgrade, key 1 holds the default set.
		BackupSetConfig set = sb.backupSets.get(1L);
		if (null != set) {
			sb.manualFileWatchPatterns.addPatterns(set.backupPaths.manualFileWatchPatterns.getValue());
			sb.systemExcludes.addPatterns(set.backupPaths.systemExcludes.getValue());
			// The set's system excludes go both to the service-level system excludes and to
			// hiddenFiles, while its visible system excludes go only to the system excludes.
			sc.serviceBackup.hiddenFiles.addPatterns(set.backupPaths.systemExcludes.getValue());
			sb.systemExcludes.addPatterns(set.backupPaths.visibleSystemExcludes.getValue());
			log.info(applied("moveItemsOutOfBackupSets"));
		}
		else {
			log.warn(failed("moveItemsOutOfBackupSets", "No default backup set found."));
		}
	}

	private void systemExcludes() {
		// These four pass null for the OS set, unlike later patterns that name specific systems in
		// an EnumSet.
		addSystemExclude(".*/(?:42|\\d{8,}).*/(?:cp|~).*", HIDDEN, null);
		addSystemExclude(".*/Google/Chrome/Safe Browsing.*", HIDDEN, null);
		addSystemExclude("(?i).*/Google/Chrome/.*cache.*", HIDDEN, null);
		addSystemExclude("(?i).*/Mozilla/Firefox/.*cache.*", HIDDEN, null);
		removeSystemExclude("/lost+found/");
		// This differs from the pattern added above, which also allows text between the digit run
		// or 42 and the following slash.
		removeSystemExclude(".*/(?:42|\\d{8,})/(?:cp|~).*");

		EnumSet<Os> allButWin = EnumSet.allOf(Os.class);
		allButWin.remove(Os.Windows);
		// The replacement escapes the plus so it matches a literal "lost+found" directory and
		// applies to every OS except Windows; the unescaped forms are passed to
		// removeSystemExclude.
		addSystemExclude(".*/lost\\+found/.*", HIDDEN, allButWin);
		removeSystemExclude(".*/lost+found/.*");

		EnumSet<Os> macOnly = EnumSet.of(Os.Macintosh);
		addSystemExclude(".*/iTunes/Album Artwork/Cache/.*", HIDDEN, macOnly);
		addSystemExclude(".*/iPhoto Library/iPod Photo Cache.*", HIDDEN, macOnly);
		addSystemExclude("(?i).*/backups.backupdb", HIDDEN, macOnly);
		addSystemExclude("/Desktop DB", HIDDEN, macOnly);
		addSystemExclude("/Desktop DF", HIDDEN, macOnly);
		addSystemExclude("/Network/Servers.*", HIDDEN, macOnly);
		addSystemExclude("/Users/Shared/SC Info.*", HIDDEN, macOnly);
		addSystemExclude("/net/.*", HIDDEN, macOnly);
		addSystemExclude("/private/var/automount/.*", HIDDEN, macOnly);
		addSystemExclude("/private/var/db/dhcpclient/.*", HIDDEN, macOnly);
		addSystemExclude("/private/var/db/fseventsd/.*", HIDDEN, macOnly);
		addSystemExclude("/System/Library/Extensions/Caches/.*", HIDDEN, macOnly);
		addSystemExclude(".*Mobile.*Backups/.*", HIDDEN, macOnly);
		addSystemExclude(".*/Library/Saved Application State/.*", HIDDEN, macOnly);
		addSystemExclude(".*/Library/Mail/.*/Info.plist", HIDDEN, macOnly);
		addSystemExclude(".*/Library/Calendars/.*/Info.plist", HIDDEN, macOnly);

		addSystemExclude("/selinux/.*", HIDDEN, EnumSet.of(Os.Linux));

		EnumSet<Os> winOnly = EnumSet.of(Os.Windows);
		addSystemExclude(".*/Application Data/Application Data.*", HIDDEN, winOnly);
		addSystemExclude("(?i).:/Config\\.Msi.*", HIDDEN, winOnly);
		addSystemExclude("(?i).*\\.rbf", HIDDEN, winOnly);
		addSystemExclude(".*/Windows/Installer.*", HIDDEN, winOnly);
		addSystemExclude("(?i).*/Microsoft.*/Windows/.*\\.edb", HIDDEN, winOnly);
		// The broader "(?i).:/Config\\.Msi.*" added above takes the place of this slash-terminated
		// form.
		removeSystemExclude("(?i).:/Config\\.Msi/");

		log.info(applied("systemExcludes"));
	}

	private void checksumIncomingBackupData() {
		sc.serviceBackup.backup.checksumIncomingBackupData.setValue(true);
		log.info(applied("checksumIncomingBackupData"));
	}

	private void trafficClass() {
		// The site-local item feeds the LAN item and the plain TCP item feeds the WAN item.
		migrateTrafficClass(sc.serviceBackup.siteLocalTcpTrafficClass, sc.serviceBackup.lanTcpTrafficClass);
		migrateTrafficClass(sc.serviceBackup.tcpTrafficClass, sc.serviceBackup.wanTcpTrafficClass);
	}

	private void migrateTrafficClass(ConfigItem<String> oldItem, ConfigItem<Integer> newItem) {
		int trafficClass = getTrafficClass(oldItem.getValue());
		newItem.setValue(trafficClass);
		// The lock state is copied too, so a locked old setting stays locked under the new item.
		newItem.setLocked(oldItem.isLocked());
	}

	private void orgType() {
		if (sc.channelPartner.getValue() && sc.orgType.isConsumer()) {
			sc.orgType.setValue(OrgType.ENTERPRISE.name());
			log.info(applied("orgType"));
		}
	}

	private int getTrafficClass(String name) {
		int trafficClass = 0;
		// Null, empty, "NORMAL" or any unrecognized name gives 0, while "THROUGHPUT" gives 8;
		// matching is case-sensitive, so "lowcost" also gives 0.
		if (LangUtils.hasValue(name) && !name.equals("NORMAL")) {
			if (name.equals("LOWCOST")) {
				trafficClass = 2; // minimizes monetary cost as direct expense
			}
			else if (name.equals("RELIABILITY")) {
				trafficClass = 4; // maximizes or more aggressively maximizes probability of success
			}
			else if (name.equals("THROUGHPUT")) {
				trafficClass = 8; // maximizes or more aggressively maximizes data throughput
			}
			else if (name.equals("LOWDELAY")) {
				trafficClass = 16; // minimizes, or more aggressively minimizes, delay
			}
		}
		return trafficClass;
	}

}
