/*
 * Sets the peer's inbound message buffer size to 2 * 1024 * 1024 = 2097152 bytes and saves the
 * config. isAlreadyApplied counts the upgrade as done only when the stored value equals exactly
 * that size, so any other value, larger or smaller, makes run apply it again.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class UpgradeM19a implements IUpgrade {
    private static final Logger log = LoggerFactory.getLogger(UpgradeM19a.class);

    // In M19a, we changed the inbound message buffer size to 2M
    private static final int INBOUND_BUFFER_SIZE = 2 * 1024 * 1024;

    @Override
    public boolean isAlreadyApplied(CPService cpService) {
        boolean applied = false;
        ServiceConfig config = cpService.getConfig();
        applied = (config.servicePeer.inboundMessageBufferSize.getValue() == INBOUND_BUFFER_SIZE);
        log.info("UpgradeM19a.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public boolean run(CPService cpService) {
        log.info("Applying UpgradeM19a");
        boolean dataUpgrade = false;
        ServiceConfig config = cpService.getConfig();

        // change the inbound message buffer size
        config.servicePeer.inboundMessageBufferSize.setValue(INBOUND_BUFFER_SIZE);

        // Without this save, the new size would exist only in the in-memory config.
        config.save(); // save our changes
        dataUpgrade = false;
        log.info("DONE Applying UpgradeM19s");
        return dataUpgrade;
    }
}
