/*
 * Upgrades a ServiceConfig to per-backup-set form: run applies five steps in fixed order, moving
 * service-wide backup settings into the default backup set, attaching destinations and repairing a
 * few values. The injected ConfigUpgradeToolInterface supplies destination guids for
 * serverSideConfigId and default no-compression patterns. Each step logs through applied() after
 * acting, but migrateConfigDate, orgType and noCompressionRule skip the log when they change
 * nothing.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.OrgType;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.OsPatternList;

import java.util.Date;
import java.util.List;

public class ConfigUpgradeV2BackupSets extends AConfigUpgrade {
	private static final String NAME = ConfigUpgradeV2BackupSets.class.getName();
	private static final Logger log = LoggerFactory.getLogger(NAME);

	private final ConfigUpgradeToolInterface upgradeToolInterface;
	private final Long serverSideConfigId;

	public ConfigUpgradeV2BackupSets(ServiceConfig sc, ConfigUpgradeToolInterface upgradeToolInterface, Long serverSideConfigId) {
		super(sc);
		this.upgradeToolInterface = upgradeToolInterface;
		this.serverSideConfigId = serverSideConfigId;
	}

	public void run() {
		log.info("Applying " + NAME + " to " + sc.getLogId());

		migrateConfigDate();
		// This runs before dataDeDupAutoMaxFileSizeForWan, so a zero value migrated into the
		// default set is raised by that later step.
		createBackupSets();
		dataDeDupAutoMaxFileSizeForWan();
		orgType();
		noCompressionRule();

		log.info("  DONE Applying " + NAME + " to " + sc.getLogId());
	}

	private void migrateConfigDate() {
		Date cDate = sc.configDate.getValue();
		// Without a configDate nothing is copied and no log entry is written; configDateMs holds
		// the same instant in milliseconds.
		if (cDate != null) {
			sc.configDateMs.setValue(cDate.getTime());
			log.info(applied("migrateConfigDate"));
		}
	}

	private void createBackupSets() {
		// Get some handy handles
		ServiceBackupConfig sb = sc.serviceBackup;
		BackupConfig bc = sb.backup;
		BackupPathsConfig oldPaths = bc.backupPaths;
		// The set with key 1 serves as the default set; when missing, a new default set is added
		// so every later migrate call has a target.
		BackupSetConfig set = bc.backupSets.get(1L);
		if (null == set) {
			set = bc.backupSets.addNewDefaultBackupSet(null);
		}
		set.name.setValue(null);

		migrate(sb.siteLocalTcpTrafficClass, sb.tcpTrafficClass);
		migrate(sb.inboundRunWindow, sb.backupRunWindow);

		migrate(set.backupOpenFiles, bc.backupOpenFiles);
		migrate(set.backupPaths.lastModified, oldPaths.lastModified);
		set.backupPaths.manualFileWatchPatterns.addPatterns(oldPaths.manualFileWatchPatterns.getValue());
		migrate(set.backupPaths.pathSet, oldPaths.pathSet);
		set.backupPaths.systemExcludes.addPatterns(oldPaths.systemExcludes.getValue());
		set.backupPaths.userExcludes.addPatterns(oldPaths.userExcludes.getValue());
		set.backupPaths.visibleSystemExcludes.addPatterns(oldPaths.visibleSystemExcludes.getValue());
		migrate(set.backupRunWindow, sb.backupRunWindow);
		migrate(set.compression, bc.compression);
		migrate(set.dataDeDuplication, bc.dataDeDuplication);
		migrate(set.dataDeDupAutoMaxFileSize, bc.dataDeDupAutoMaxFileSize);
		migrate(set.dataDeDupAutoMaxFileSizeForWan, bc.dataDeDupAutoMaxFileSizeForWan);
		migrate(set.encryptionEnabled, bc.encryptionEnabled);
		migrate(set.scanInterval, bc.scanInterval);
		migrate(set.scanTime, bc.scanTime);
		// Whatever lock state migrate leaves on scanTime, it ends up unlocked.
		set.scanTime.setLocked(false);
		migrate(set.watchFiles, bc.watchFiles);

		// The retention policy's backupFrequency takes its value from watcherNoActivityInterval,
		// not from a like-named item.
		migrate(set.retentionPolicy.backupFrequency, bc.watcherNoActivityInterval);
		migrate(set.retentionPolicy.keepDeleted, bc.keepDeleted);
		migrate(set.retentionPolicy.keepDeletedMinutes, bc.keepDeletedMinutes);
		migrate(set.retentionPolicy.versionLastNinetyDaysInterval, bc.versionLastNinetyDaysInterval);
		migrate(set.retentionPolicy.versionLastWeekInterval, bc.versionLastWeekInterval);
		migrate(set.retentionPolicy.versionLastYearInterval, bc.versionLastYearInterval);
		migrate(set.retentionPolicy.versionPrevYearsInterval, bc.versionPrevYearsInterval);
		migrate(set.retentionPolicy.lastModified, bc.retentionPolicyLastModified);

		// Each guid from the tool interface becomes a DestinationConfig on the default set; an
		// empty list leaves the set without added destinations.
		List<Long> destinations = upgradeToolInterface.getDestinations(serverSideConfigId);
		for (Long guid : destinations) {
			set.destinations.add(new DestinationConfig(guid));
		}

		log.info(applied("createBackupSets"));
	}

	private void dataDeDupAutoMaxFileSizeForWan() {
		// Loop over each backupSet and change a zero dataDeDupAutoMaxFileSizeForWan to 1GB
		List<BackupSetConfig> sets = sc.serviceBackup.backup.backupSets.values();
		for (BackupSetConfig set : sets) {
			Long autoMaxWan = set.dataDeDupAutoMaxFileSizeForWan.getValue();
			// Only an explicit zero changes; null and non-zero values are kept. The new value is
			// 2^30 bytes, so 0 becomes 1073741824.
			if (autoMaxWan != null && autoMaxWan == 0L) {
				set.dataDeDupAutoMaxFileSizeForWan.setValue(1073741824L);
			}
		}
		log.info(applied("dataDeDupAutoMaxFileSizeForWan"));
	}

	private void orgType() {
		// A channel partner's consumer org becomes ENTERPRISE; every other org is left as it is.
		if (sc.channelPartner.getValue() && sc.orgType.isConsumer()) {
			sc.orgType.setValue(OrgType.ENTERPRISE.name());
			log.info(applied("orgType"));
		}
	}

	private void noCompressionRule() {
		OsPatternList patternList = sc.serviceBackup.backup.noCompressionPatterns.getValue();
		// Existing rules are kept untouched; defaults from the tool interface fill only an empty
		// list, and no log entry is written in that case.
		if (patternList.size() > 0) {
			// already have a rule(s)
			return;
		}
		List<String> patterns = upgradeToolInterface.getNoCompressionPatterns(sc);
		for (String pattern : patterns) {
			sc.serviceBackup.backup.noCompressionPatterns.addPattern(pattern);
		}
		log.info(applied("noCompressionRule"));
	}
}
