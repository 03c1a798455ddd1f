/*
 * Runs each registered upgrade step against one CPService, in registration order. Each step is
 * first asked whether it is already applied and is run only if not. Exceptions from either call
 * are logged and never stop the remaining steps. Afterwards the config is saved if its millisecond
 * date or version changed. If any step's run returned true, the service is restarted.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

public class UpgradeManager {

    private static final Logger log = LoggerFactory.getLogger(UpgradeManager.class);

    private static List<IUpgrade> upgrades;
    /**
     * Set by any upgrade whose run returns true, and read once after all upgrades finish.
     */
    private static boolean restart = false;
    /**
     * Milliseconds to wait for app.restart() to take effect, two minutes, before the process exits
     * itself.
     */
    private static final long RESTART_TIMEOUT = 120000;
    static {
        upgrades = new ArrayList<IUpgrade>();
    }

    private static void register() {
        upgrades.add(new UpgradeRetainMemoryMaxHeap());
        upgrades.add(new Upgrade42Hashes());
        upgrades.add(new UpgradeRemoveIPv4Property());
        upgrades.add(new UpgradeRemoveSecurityToolsBeta());
        upgrades.add(new UpgradeSetReassignIdentityState());
    }

    public static void run(final CPService app) {
        if (log.isDebugEnabled()) {
            log.debug("Running UpgradeManager...");
        }

        final ServiceConfig conf = app.getConfig();
        // store config date and version to check for changes after the upgrades
        final Long origConfigDateMs = conf.configDateMs.getValue();
        final long origConfigVersion = conf.getVersion();

        register();

        // Upgrades run in the order register added them, so a later one sees config changes made
        // by an earlier one.
        for (final IUpgrade u : upgrades) {
            if (!isAlreadyApplied(u, app)) {
                run(u, app);
            }
        }

        // check if any changes are made to config
        final Long newConfigDateMs = conf.configDateMs.getValue();
        // Uses LangUtils.equals rather than ==, since == on two Long objects compares references,
        // not values.
        if (!LangUtils.equals(origConfigDateMs, newConfigDateMs) || origConfigVersion != conf.getVersion()) {
            conf.save(true);
        }

        if (restart) {
            app.restart();
            // Exit explicitly if the restart has not happened after the timeout.
            try {
                // If the restart works, the process ends during this sleep. Reaching the next line
                // means it did not, so the service exits.
                Thread.sleep(RESTART_TIMEOUT);
                log.error("Unable to restart while upgrading. Please contact support@vendor.example");
                CPService.exit(true);
            }
            catch (final InterruptedException e) {
                // interrupted while waiting for the restart
            }
        }
    }

    private static boolean isAlreadyApplied(final IUpgrade u, final CPService app) {
        try {
            return u.isAlreadyApplied(app);
        }
        catch (final Throwable e) {
            log.warn(e.getMessage(), e);
            // Treat as applied on error to avoid repeating the upgrade.
            return true;
        }
    }

    private static void run(final IUpgrade u, final CPService app) {
        try {
            if (u.run(app)) {
                // Once true, the flag stays true even if later upgrades return false.
                restart = true;
            }
        }
        catch (final Throwable e) {
            log.warn(e.getMessage(), e);
        }
    }

}
