/*
 * Forwards queued alerts to the CPC every ten minutes, and only while the peer reports a CPC
 * login. If it is not logged in, nothing is taken from the model.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

import java.util.Collection;

public class CPCAlertCheck implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(CPCAlertCheck.class);
    private final CPService app;

    public CPCAlertCheck(CPService app) {
        this.app = app;
    }

    @Override
    public synchronized long getDelay() {
        return 1000L * 60 * 10; // 10 minutes
    }

    @Override
    public boolean performCheck() {
        if (app.getPeer().isCPCLoggedIn()) {
            Collection<IAlert> cpcAlerts = app.getModel().getAndClearCPCAlerts();
            // The model is saved after the alerts are taken and before any is sent; an empty
            // collection causes no save and no send.
            if (cpcAlerts.size() > 0) {
                app.getModel().save();
                for (IAlert alert : cpcAlerts) {
                    log.info("CPCAlertCheck SENDING alert to CPC - " + alert);
                    app.getPeer().sendCPCAlert(alert);
                }
            }
        }
        return true;
    }
}
