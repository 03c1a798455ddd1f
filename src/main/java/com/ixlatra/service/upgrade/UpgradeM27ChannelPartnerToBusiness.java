/*
 * Moves a matching enterprise install onto the business org type by rewriting the shared service
 * config in place. isAlreadyApplied reports false only when the running version equals one fixed
 * value and the configured org type is enterprise. run changes the org type, renumbers backup
 * destinations, repoints the peer authority and stamps a fresh config date before saving.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Date;
import java.util.List;

/**
 * Migrates enterprise installs of one specific version to the business org type.
 */
public class UpgradeM27ChannelPartnerToBusiness implements IUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeM27ChannelPartnerToBusiness.class);
    private static final String NAME = UpgradeM27ChannelPartnerToBusiness.class.getSimpleName();

    /**
     * Only applies to enterprise installs running the matching version.
     */
    @Override
    public boolean isAlreadyApplied(CPService app) {
        // Starts as applied, so any version or org type mismatch leaves the migration skipped.
        boolean applied = true;

        if (CPVersion.getVersion() == 1332824402322L && app.getConfig().orgType.isEnterprise()) {
            log.info("PRO HOSTED MIGRATION. " + CPVersion.getVersion());
            applied = false;
        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public boolean run(CPService app) {
        log.info("Applying " + NAME);

        ServiceConfig config = app.getConfig();

        // Change the org type to Business
        config.orgType.setValue(OrgType.BUSINESS.name());

        // Change destination id 42 to 41
        List<BackupSetConfig> sets = config.serviceBackup.backup.backupSets.values();
        // Every destination of every backup set is checked, so each destination numbered 42 is
        // renumbered, however many there are.
        for (BackupSetConfig set : sets) {
            List<DestinationConfig> destinations = set.destinations.values();
            for (DestinationConfig destination : destinations) {
                Long id = destination.getId();
                if (id == 42) {
                    log.info("Changing destination from 42 to 41 for set=" + set);
                    destination.setId(new Long(41));
                }
            }
        }

        // Change the authority address
        AuthorityLocation auth = config.servicePeer.authority.getValue();
        auth.setAddress("central.example:443");
        // Only the new primary address is left on the authority, and the object is set back so the
        // config records the change.
        auth.setSecondaryAddress(null);
        auth.setTransportPublicKey(null);
        config.servicePeer.authority.setValue(auth);

        // update the config date so the change is picked up
        Date date = new Date();
        // Both fields get the same instant, so configDate and configDateMs stay in step. The new
        // millisecond value also differs from the one UpgradeManager recorded, so it saves the
        // config again after all upgrades.
        config.configDate.setValue(date);
        config.configDateMs.setValue(date.getTime());
        config.save();

        log.info("ServiceConfig migrated to PRO - config.configDateMs=" + config.configDateMs);
        log.info(NAME + ".DONE");

        // Returning false means this step never asks UpgradeManager for a restart.
        return false;
    }
}
