/*
 * Raises the service's maximum Java heap from 512 MB to 1024 MB, guarded by an upgrade flag kept
 * in the app model. When no previous heap size is known, no flag is written, so the step is tried
 * again next time. Otherwise the flag is saved before the size check, so an install with any other
 * size is marked done and left alone. A successful change rewrites the service's Java options file
 * and requests a restart.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ServiceJavaOptionUpdaterFactory;
import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

public class UpgradeMemoryMaxHeap implements IUpgrade {

    private static final String NAME = UpgradeMemoryMaxHeap.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(NAME);

    @Override
    public boolean isAlreadyApplied(final CPService app) {
        boolean applied = app.getModel().isUpgradeFlag(NAME);

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public boolean run(final CPService app) {
        boolean restart = false;
        try {
            final Integer oldSize = app.getMaxMemoryHeapSize();

            if (oldSize == null) {
                log.info(NAME + ":: SKIP - Not changing memory max heap we don't know their previous default.");
                return restart;
            }

            app.getModel().addUpgradeFlag(NAME);
            app.getModel().save();

            // We are changing the default from 512m to 1024m, don't change if not the initial default.
            if (oldSize != 512) {
                log.info(NAME + ":: SKIP - Not changing memory max heap as it was not our previous default. Leaving it as {}m.", oldSize);
                return restart;
            }

            final JavaOptionUpdater updater = ServiceJavaOptionUpdaterFactory.getServiceJavaOptionUpdater(SystemProperties.getOs());
            updater.loadFile();

            final String mx = "1024m";
            log.info(NAME + ":: Increase memory max heap size from " + oldSize + "m to " + mx + ".");

            updater.setOption("-Xmx", mx);
            updater.writeFile();
            // Set only after writeFile returns. Any earlier exception lands in the catch and
            // returns false, so no restart is requested.
            restart = true;
        } catch (Throwable e) {
            log.info(NAME + ":: Unable to increase memory max heap size.", e);
        }
        return restart;
    }
}
