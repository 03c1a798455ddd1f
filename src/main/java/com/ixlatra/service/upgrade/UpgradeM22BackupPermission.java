/*
 * Adds the backup permission to the service model's license when that license is a License lacking
 * it, then saves the model. isAlreadyApplied defaults to true and returns false only when a model
 * and a License are both present and the permission check fails. So a missing model, a missing
 * license or another ILicense type never triggers run.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.License;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Grants the Backup permission to licenses that lack it.
 */
public class UpgradeM22BackupPermission implements IUpgrade {
    private static final Logger log = LoggerFactory.getLogger(UpgradeM22BackupPermission.class);
    private static final String NAME = UpgradeM22BackupPermission.class.getSimpleName();

    @Override
    public boolean isAlreadyApplied(CPService cpService) {
        boolean applied = true;

        ServiceModel serviceModel = cpService.getModel();
        if (serviceModel != null) {
            ILicense license = serviceModel.getLicense();
            // The instanceof test also rejects null. run casts to License to call addPermissions,
            // so both methods act only on that type.
            if (license != null && license instanceof License) {
                if (license.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
                    applied = true;
                }
                else {
                    applied = false;
                }
            }
        }
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public boolean run(CPService cpService) {
        log.info("Applying " + NAME);

        ServiceModel serviceModel = cpService.getModel();
        if (serviceModel != null) {
            ILicense license = serviceModel.getLicense();
            if (license != null && license instanceof License) {
                License l = (License) license;
                l.addPermissions(C42PermissionBackup.Backup.BACKUP);
                // Saving the model persists the added permission; run returns false whether or not
                // anything changed.
                serviceModel.save();
            }
        }

        log.info("DONE Applying " + NAME);
        return false;
    }
}
