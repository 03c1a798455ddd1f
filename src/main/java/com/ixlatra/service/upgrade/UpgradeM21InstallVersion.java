/*
 * Records a fixed install version for configs whose last known server version is set and at most
 * 1231130849047. isAlreadyApplied reports applied when lastKnownVersion is null or greater than
 * that value, and run sets installVersion to the same number and returns false.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class UpgradeM21InstallVersion implements IUpgrade {
    private static final Logger log = LoggerFactory.getLogger(UpgradeM21InstallVersion.class);
    private static final String NAME = UpgradeM21InstallVersion.class.getSimpleName();

    /**
     * Set the M21 install version. Only needs to apply if lastKnownVersion is set and not above 1231130849047.
     */
    @Override
    public boolean isAlreadyApplied(CPService cpService) {
        ServiceConfig config = cpService.getConfig();
        Long serverVersion = config.servicePeer.lastKnownVersion.getValue();
        // Example: a stored 1231130849047 gives false, so run is needed, while 1231130849048 gives
        // true.
        boolean dataUpgrade = (serverVersion == null) || (serverVersion > 1231130849047L);

        log.info(NAME + ".isAlreadyApplied - applied=" + dataUpgrade);
        return dataUpgrade;
    }

    @Override
    public boolean run(CPService cpService) {
        log.info("Applying " + NAME);
        boolean dataUpgrade = false;

        ServiceConfig config = cpService.getConfig();
        config.installVersion.setValue(1231130849047L);

        log.info("DONE Applying " + NAME);
        return dataUpgrade;
    }
}
