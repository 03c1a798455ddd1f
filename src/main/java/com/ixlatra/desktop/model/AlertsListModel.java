/*
 * Holds the current alerts as AlertModel wrappers: updateMessages replaces them all, they are
 * searched by guid and removed by index. Updates, lookups and removals lock the list. The last
 * instance constructed is kept in a static field for getInstance, so the constructor must run
 * before any caller asks for it.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AlertsListModel extends Model {
    private static final Logger log = LoggerFactory.getLogger(AlertsListModel.class);

    private final ArrayList<AlertModel> alerts = new ArrayList<AlertModel>();

    private static AlertsListModel self;

    public AlertsListModel() {
        super();
        self = this;
    }

    public static AlertsListModel getInstance() {
        // The assert only fires with assertions enabled; without them, null is returned when no
        // instance exists yet.
        assert self != null : "Unable to get AlertsListModel, instance not created yet.";
        return self;
    }

    public void clear() {
        // Locks alerts, as updateMessages does.
        synchronized (alerts) {
            alerts.clear();
        }
        notifyUpdate();
    }

    public void updateMessages(Collection<IAlert> alertList) {
        synchronized (alerts) {
            this.alerts.clear();
            // Null entries in the incoming collection are skipped, so the list can end up shorter
            // than the input.
            for (IAlert alert : alertList) {
                if (alert != null) {
                    this.alerts.add(new AlertModel(alert));
                }
            }
        }
        log();
    }

    public boolean isAlert(String guid) {
        synchronized (alerts) {
            for (AlertModel alert : alerts) {
                if ((alert.getAlert() != null) && alert.getAlert().getGuid().equals(guid)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * remove(int) throws IndexOutOfBoundsException for an index outside 0 to size minus one.
     */
    public void removeMessage(int messageIndex) {
        synchronized (alerts) {
            alerts.remove(messageIndex);
        }
        log();
    }

    /**
     * Returns a shallow copy, so callers can iterate or change the returned list without affecting
     * the model, while the wrapped alerts themselves are shared.
     */
    public List getMessagesClone() {
        return (List) alerts.clone();
    }

    public AlertModel getAlert(String guid) {
        synchronized (alerts) {
            for (AlertModel alert : alerts) {
                if ((alert.getAlert() != null) && alert.getAlert().getGuid().equals(guid)) {
                    return alert;
                }
            }
        }
        return null;
    }

    public void log() {
        String cls = getClass().getSimpleName();
        log.info(cls + ".alerts=" + alerts.size());
        for (AlertModel a : alerts) {
            log.info("  " + a);
        }
    }
}
