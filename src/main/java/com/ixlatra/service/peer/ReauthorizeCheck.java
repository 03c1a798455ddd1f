package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

public class ReauthorizeCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(ReauthorizeCheck.class);
    private static final long NO_PERMISSION_DELAY = 15 * 60 * 1000; // 15 minutes to reauth about permission to backup changes
    private static final long NEED_MODEL_DELAY = 60 * 1000; // 1 minute to get model correctly after failed to do so on start
    private final CPService app;

    public ReauthorizeCheck(CPService app) {
        this.app = app;
    }

    @Override
    public long getDelay() {
        ServiceModel sm = app.getModel();
        if (sm != null) {
            long reauthorizeInterval = sm.getAppState().getReauthorizeInterval();
            // 86400000 ms is one day; only shorter intervals are logged.
            if (reauthorizeInterval < 86400000) { // interval is shorter than one day, log this
                log.info("REAUTH::CHECK: Non-default interval, reauthorizeInterval=" + reauthorizeInterval);
            }
            // An authenticated but unauthorized model is retried every minute, which also skips
            // the slower check below.
            boolean reauthorize = sm.isAuthenticated() && !sm.isAuthorized();
            if (reauthorize && reauthorizeInterval > NEED_MODEL_DELAY) {
                reauthorizeInterval = NEED_MODEL_DELAY; // retry authorization in 1 minute in this case
                log.info("REAUTH::CHECK: authenticated but not authorized, need model, reauthorizeInterval=" + reauthorizeInterval);
            }
            // Without backup permission but with destinations in use, the interval is capped at 15
            // minutes so permission changes are noticed sooner.
            if (reauthorizeInterval > NO_PERMISSION_DELAY) { // long interval... check backup permission and destinations
                boolean noBackup = !sm.getLicense().isAuthorized(C42PermissionBackup.Backup.BACKUP);
                if (noBackup) { // no backup permission
                    boolean hasDestinationsInUse = sm.getSocial().hasDestinationsInUse();
                    if (hasDestinationsInUse) { // and we have destinations in use anyway
                        reauthorizeInterval = NO_PERMISSION_DELAY; // reauthorize every fifteen minutes while waiting for backup permission
                    }
                }
            }
            return reauthorizeInterval;
        }
        // With no model the check runs every 15 minutes, but performCheck does nothing until a
        // model exists.
        long reauthorizeInterval = NO_PERMISSION_DELAY; // no model
        log.info("REAUTH::CHECK: No model, reauthorizeInterval=" + reauthorizeInterval);
        return NO_PERMISSION_DELAY;
    }

    @Override
    public boolean performCheck() {
        ServiceModel sm = app.getModel();
        if (sm != null) {
            // Always returns true, so the check keeps being rescheduled whether or not a model
            // exists.
            Authorizer.reauthorize();
        }
        return true;
    }
}
